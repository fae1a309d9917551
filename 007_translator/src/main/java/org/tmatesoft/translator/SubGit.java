/*
 * Client launcher: it registers the client command set plus a help command, turns a parsed command
 * line into a Command, applies that command's settings and logging, runs the executor the registry
 * builds for it, and can save the session log into the repository's logs directory. Failures are
 * routed by exception type to different console and log output. main opens the launcher context
 * before running and closes it afterwards, and resources and the logger are released in between,
 * so cleanup happens even when run throws.
 */
package org.tmatesoft.translator;

import java.io.File;
import java.util.logging.Level;

import org.tmatesoft.translator.client.ClientContext;
import org.tmatesoft.translator.client.EighthClientCommand;
import org.tmatesoft.translator.client.FifthClientCommand;
import org.tmatesoft.translator.client.FirstClientCommand;
import org.tmatesoft.translator.client.FourthClientCommand;
import org.tmatesoft.translator.client.HelpCommand;
import org.tmatesoft.translator.client.HelpCommandFactory;
import org.tmatesoft.translator.client.NinthClientCommand;
import org.tmatesoft.translator.client.ReportingExecutor;
import org.tmatesoft.translator.client.RepositoryCommand;
import org.tmatesoft.translator.client.SecondClientCommand;
import org.tmatesoft.translator.client.SeventhClientCommand;
import org.tmatesoft.translator.client.SixthClientCommand;
import org.tmatesoft.translator.client.TenthClientCommand;
import org.tmatesoft.translator.client.ThirdClientCommand;
import org.tmatesoft.translator.history.RepositoryLocator;
import org.tmatesoft.translator.history.RepositoryMetadata;
import org.tmatesoft.translator.sync2.SvnRepositoryLocator;
import org.tmatesoft.translator.logging.SyncLogger;
import org.tmatesoft.translator.process.AbstractLauncher;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandExecutor;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.CommandRegistry;
import org.tmatesoft.translator.process.CommandRequest;
import org.tmatesoft.translator.util.FileCheck;
import org.tmatesoft.translator.util.SyncEnvironment;
import org.tmatesoft.translator.util.SyncException;
import org.tmatesoft.translator.util.SyncIOException;
import org.tmatesoft.translator.util.SyncRuntimeException;
import org.tmatesoft.translator.util.SyncSilentException;

public class SubGit extends AbstractLauncher {

    public static void main(String[] args) {
        final SubGit self = new SubGit();

        self.getContext().open();
        int exitCode = 0;

        // exit is reached only when run returns normally; if an exception escapes, the context is
        // still closed but the exception propagates out of main.
        try {
            exitCode = runMain(self, args);
        } finally {
            self.getContext().close();
        }

        exit(exitCode);
    }

    private static int runMain(SubGit self, String... args) {
        // This finally runs before the one in main, so resources are released and the logger is
        // shut down while the context is still open.
        try {
            return self.run(args);
        } finally {
            self.getContext().getResources().release();
            SyncLogger.getInstance().shutdown();
        }
    }

    /**
     * Filled in by registerCommands; createCommand, createExecutor and reportUsageError all read
     * it, so they need registration to have run first.
     */
    private CommandRegistry commands;
    /**
     * Wraps the launcher context together with the help command, and is handed to every executor
     * that createExecutor builds.
     */
    private ClientContext runner;

    @Override
    protected void registerCommands() {
        commands = new CommandRegistry();

        commands.register(FirstClientCommand.create());
        commands.register(SecondClientCommand.create());
        commands.register(ThirdClientCommand.create());
        commands.register(FourthClientCommand.create());
        commands.register(FifthClientCommand.create());
        commands.register(SixthClientCommand.create());
        commands.register(SeventhClientCommand.create());

        commands.register(EighthClientCommand.create());

        commands.register(NinthClientCommand.create());
        commands.register(TenthClientCommand.create());

        // Help is built from the registry only after the ten client commands are in it, and is
        // then registered itself as the last entry.
        final HelpCommand help = HelpCommandFactory.create(commands);

        commands.register(help);

        runner = new ClientContext(getContext(), help);
    }

    @Override
    protected Command createCommand(CommandLine cli) throws SyncIOException {
        // Only names the registry knows are created; anything else becomes an unknown-command
        // error and never reaches commands.create.
        if (commands.contains(cli.getCommandName())) {
            return (Command) commands.create(cli);
        } else {
            throw unknownCommand(cli);
        }
    }

    /**
     * Settings and logging are applied first, so creating and running the executor already log
     * under this command's role. The report is written only after execution, and only when the
     * executor is a ReportingExecutor that asks for one. The returned status is always 0, because
     * runExecutor either returns 0 or throws.
     */
    protected int runCommand(Command command) throws SyncIOException {
        prepareCommand(command);

        CommandExecutor executor = createExecutor(command);
        int status = runExecutor(executor, command);

        SyncLogger logger = SyncLogger.getInstance();

        if (executor instanceof ReportingExecutor && ((ReportingExecutor) executor).shouldWriteReport()) {
            writeRepositoryReport(command, logger);
            logger.flush();
        }

        return status;
    }

    private void prepareCommand(Command command) {
        getEnvironment().applySettings(command.getSettings());
        getConsole().setEnabled(true);

        configureLogging(command);
    }

    private void configureLogging(Command command) {
        String name = command.getName();

        // A command without a name still gets a logging role, namely "client-null".
        if (name == null) {
            name = "null";
        }

        final String role = "client-" + name;
        final Level level = Level.ALL;

        // Console logging is set to Level.ALL only in debug mode; otherwise null is passed and the
        // level is left to SyncLogger. File logging is always set to Level.ALL, with a null
        // directory.
        SyncLogger.configure(role, command.isDebug() ? level : null);
        SyncLogger.configureFileLogging(role, null, level, true, false);
    }

    private CommandExecutor createExecutor(Command command) throws SyncIOException {
        return commands.createExecutor(runner, command);
    }

    private int runExecutor(CommandExecutor executor, Command command) throws SyncIOException {
        if (executor != null) {
            executor.execute();
        } else {
            // A null executor means the registry has nothing to run for this name. It is raised as
            // an unknown command name instead of quietly returning 0.
            throw unknownCommandName(command.getName());
        }

        return 0;
    }

    @Override
    protected void reportParseError(Throwable error, CommandLine cli) {
        reportError(error, SyncLogger.getInstance(), cli.getCommandName());
    }

    protected void reportCommandError(Throwable error, Command command) {
        reportError(error, SyncLogger.getInstance(), command.getName());
    }

    /**
     * The first matching type wins. Silent exceptions are only logged. A SyncException gets a
     * usage message and a help hint. A SyncRuntimeException gets a failure message. Anything else
     * is logged, saved to a log file in the default location, and that file's path is printed.
     */
    private void reportError(Throwable error, SyncLogger logger, String command) {
        if (error instanceof SyncSilentException) {
            reportUserError((SyncSilentException) error, logger);
        } else if (error instanceof SyncException) {
            reportUsageError((SyncException) error, command, logger);
        } else if (error instanceof SyncRuntimeException) {
            reportFailure((SyncRuntimeException) error, logger);
        } else {
            reportUnexpectedError(error, command, logger);
        }
    }

    private void writeRepositoryReport(Command command, SyncLogger logger) {
        // Only repository commands carry a directory; other commands, and a null directory,
        // produce no report.
        if (!(command instanceof RepositoryCommand)) {
            return;
        }

        File repositoryDir = ((RepositoryCommand) command).getRepositoryDir();

        if (repositoryDir != null) {
            writeReport(repositoryDir, command, logger);
        }
    }

    private void writeReport(File repository, Command command, SyncLogger logger) {
        RepositoryMetadata repositoryMetadata;

        try {
            // A SyncIOException from the Subversion locator below is not caught here and
            // propagates to the caller.
            repositoryMetadata = RepositoryLocator.locate(repository);
        } catch (SyncIOException couldNotDetectGitRepository) {
            // fall back to the Subversion layout
            repositoryMetadata = SvnRepositoryLocator.locate(repository);
        }

        // The log is saved into the located repository's logs directory and tagged with the
        // command name.
        logger.saveLog(repositoryMetadata.getLogsDir(), command.getName());
    }

    private void reportUserError(SyncSilentException error, SyncLogger logger) {
        logger.logException(error);
    }

    private void reportUsageError(SyncException error, String command, SyncLogger logger) {
        logger.logException(error);
        logger.flush();

        getConsole().printUsageError(error);

        String arg0 = SyncEnvironment.getInstance().getProgramName();

        // When the command is null or not registered, only the general hint is printed. Otherwise
        // the program name is reused through %1$s: with program name p and command x, this prints
        // "Type 'p help' or 'p help x' for more information."
        if (command == null || !commands.contains(command)) {
            getConsole().println("Type '%s help' for more information.", arg0);
        } else {
            getConsole().println("Type '%1$s help' or '%1$s help %2$s' for more information.", arg0, command);
        }
    }

    private void reportFailure(SyncRuntimeException error, SyncLogger logger) {
        logger.logException(error);
        logger.flush();

        getConsole().printFailure(error);
    }

    private void reportUnexpectedError(Throwable error, String command, SyncLogger logger) {
        logger.logException(error);

        // The saved log's location is passed to the console so that the unexpected-error message
        // can point the user to it.
        File path = logger.saveLog(defaultLogFile(), command);

        getConsole().printUnexpectedError(error, path);
    }

    private File defaultLogFile() {
        // Passes null, leaving the choice of directory entirely to FileCheck.
        return FileCheck.resolveDirectory((File) null);
    }

    @Override
    protected void handleCommandError(Throwable error, CommandRequest command) {
        // createCommand only ever returns Command instances, and this cast and the one in execute
        // rely on that.
        reportCommandError(error, (Command) command);
    }

    @Override
    protected int execute(CommandRequest command) throws SyncIOException {
        return runCommand((Command) command);
    }

}
