/*
 * Runs one hook command picked from the command line. init registers four hook factories
 * (TsPreCommitHook, TsPreReceiveHook, TsPostReceiveHook, TsTestHook) in a command provider, and
 * parseArguments hands the command line to that provider. run then applies the console and logger
 * settings before it creates and executes the matching command. The provider field is state shared
 * by these methods, so init has to run before parseArguments or run use it. Each outcome ends as
 * an exit code, 0 on success and 1 on any failure, which main passes to exit after closing the
 * logger.
 */
package org.tmatesoft.translator;

import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.hook.TsPostReceiveHook;
import org.tmatesoft.translator.hook.TsPreCommitHook;
import org.tmatesoft.translator.hook.TsPreReceiveHook;
import org.tmatesoft.translator.hook.TsTestHook;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.process.TsAbstractCommand;
import org.tmatesoft.translator.process.TsAbstractProcess;
import org.tmatesoft.translator.process.TsCommandLine;
import org.tmatesoft.translator.process.TsCommandLineArguments;
import org.tmatesoft.translator.process.TsCommandProvider;
import org.tmatesoft.translator.process.TsConsole;
import org.tmatesoft.translator.process.TsProcessEnvironment;
import org.tmatesoft.translator.util.TsException;

/**
 * А вот это - точка входа для исполнения хук-скриптов.
 *
 */
public class SubGitHook extends TsAbstractProcess<TsCommandLineArguments> {

    /**
     * Null until init runs; parseArguments and executeCommand both go through it, so they see only
     * the factories init registered.
     */
    private TsCommandProvider<TsProcessEnvironment> commandProvider;

    /**
     * The finally block closes the logger even if run throws; in that case the exception leaves
     * main and exit is skipped, so only a normal return hands rc to exit.
     */
    public static void main(String[] args) {
        int rc;
        try {
            rc = new SubGitHook().run(args);
        } finally {
            TsLogger.getLogger().close();
        }
        exit(rc);
    }

    /**
     * Must run before parseArguments, which dereferences commandProvider; adding a hook type means
     * registering its factory here.
     */
    protected void init() {
        commandProvider = new TsCommandProvider<TsProcessEnvironment>();
        commandProvider.registerCommand(TsPreCommitHook.factory());
        commandProvider.registerCommand(TsPreReceiveHook.factory());
        commandProvider.registerCommand(TsPostReceiveHook.factory());
        commandProvider.registerCommand(TsTestHook.factory());
    }

    protected TsCommandLineArguments parseArguments(@NotNull TsCommandLine commandLine) throws TsException {
        return commandProvider.<TsCommandLineArguments>parseArguments(commandLine);
    }

    /**
     * setup comes first so the console window flag and the hook-specific logger are in place
     * before the command is created or executed.
     */
    protected int run(@NotNull TsCommandLineArguments arguments) {
        setup(arguments);
        return executeCommand(arguments);
    }

    private void setup(@NotNull TsCommandLineArguments arguments) {
        getPlatform().setShowConsoleWindow(arguments.showConsole());
        configureLogger(arguments);
    }

    /**
     * The logger name embeds the command name, so a command named foo logs as hook-foo; the
     * console level is Level.ALL, taken from fileLogLevel, in debug mode and null otherwise.
     */
    private void configureLogger(TsCommandLineArguments arguments) {
        String processLoggerName = "hook-" + arguments.getCommandName();
        Level fileLogLevel = Level.ALL;
        Level consoleLogLevel = arguments.isDebugMode() ? fileLogLevel : null;

        TsLogger.configureConsoleLogger(processLoggerName, consoleLogLevel);
    }

    /**
     * Every path ends in an exit code: if creation throws, the error is logged and printed to the
     * console; a null command reports an unknown hook name; if execute throws, it is logged at
     * info level only, with no console message; a completed execute gives 0. Throwable is caught,
     * so Errors also become 1 instead of escaping.
     */
    private int executeCommand(TsCommandLineArguments arguments) {
        TsAbstractCommand<?, ?> command; 

        try {
            command = commandProvider.createCommand(getEnvironment(), arguments);
        } catch (Throwable th) {
            TsLogger.getLogger().info(th, "Failed to initialize %s hook", arguments.getCommandName());

            getConsole().error("Failed to initialize %s hook", arguments.getCommandName());

            String errorMessage = TsConsole.buildErrorMessage(th);
            getConsole().error(errorMessage);

            return 1;
        }

        if (command != null) {
            try {
                command.execute();
                return 0;
            } catch (Throwable th) {
                TsLogger.getLogger().info(th, "Failed to execute %s hook command", arguments.getCommandName());
                return 1;
            }
        } else {
            getConsole().error("Unknown hook command: %s", arguments.getCommandName());
            return 1;
        }
    }

}
