/*
 * Hook launcher: it registers four hook commands, applies the chosen command's settings,
 * configures logging under a "hook-" role, then builds and runs the command's executor. Every
 * failure during that, including a missing executor, is turned into status 1 rather than an
 * exception, and success gives 0. main shuts the logger down before exiting with run's result.
 */
package org.tmatesoft.translator;

import java.util.logging.Level;

import org.tmatesoft.translator.hook.FirstHookCommand;
import org.tmatesoft.translator.hook.FourthHookCommand;
import org.tmatesoft.translator.hook.SecondHookCommand;
import org.tmatesoft.translator.hook.ThirdHookCommand;
import org.tmatesoft.translator.logging.SyncLogger;
import org.tmatesoft.translator.process.AbstractLauncher;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandExecutor;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.CommandRegistry;
import org.tmatesoft.translator.process.CommandRequest;
import org.tmatesoft.translator.process.ErrorMessages;
import org.tmatesoft.translator.util.SyncIOException;

public class SubGitHook extends AbstractLauncher {

    public static void main(String[] args) {
        int exitCode = 0;

        try {
            exitCode = new SubGitHook().run(args);
        } finally {
            SyncLogger.getInstance().shutdown();
        }

        exit(exitCode);
    }

    private CommandRegistry commands;

    @Override
    protected void registerCommands() {
        commands = new CommandRegistry();

        commands.register(FirstHookCommand.create());
        commands.register(SecondHookCommand.create());
        commands.register(ThirdHookCommand.create());
        commands.register(FourthHookCommand.create());
    }

    @Override
    protected Command createCommand(CommandLine cli) throws SyncIOException {
        // Unlike the client launcher, this does not check that the name is registered first;
        // unknown names are left to commands.create.
        return (Command) commands.create(cli);
    }

    protected int runHook(Command command) {
        configureHook(command);

        return executeHook(command);
    }

    private void configureHook(Command command) {
        getEnvironment().applySettings(command.getSettings());

        setupLogging(command);
    }

    private void setupLogging(Command command) {
        final String role = "hook-" + command.getName();
        final Level level = Level.ALL;

        // Only the console logger is configured here; no file logging is set up for hooks.
        SyncLogger.configure(role, command.isDebug() ? level : null);
    }

    /**
     * Every Throwable is caught, so a broken hook only yields status 1 and never propagates.
     */
    private int executeHook(Command command) {
        CommandExecutor executor;
        try {
            executor = commands.createExecutor(getContext(), command);
        } catch (Throwable unexpected) {
            // A failure to build the executor is both logged and printed to the console.
            SyncLogger.getInstance().logError(unexpected, "Failed to initialize %s hook", command.getName());
            getConsole().println("Failed to initialize %s hook", command.getName());

            final String message = ErrorMessages.describe(unexpected);
            getConsole().println(message);

            return 1;
        }

        if (executor != null) {
            try {
                executor.execute();
            } catch (Throwable unexpected) {
                // A failure during execution is only logged, not printed.
                SyncLogger.getInstance().logError(unexpected, "Failed to execute %s hook command", command.getName());

                return 1;
            }
        } else {
            getConsole().println("Unknown hook command: %s", command.getName());

            return 1;
        }

        return 0;
    }

    @Override
    protected int execute(CommandRequest command) {
        return runHook((Command) command);
    }

}
