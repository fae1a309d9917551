/*
 * Base for client commands: execute() prints the command's help when the arguments request it, and
 * otherwise runs the subclass's doExecute().
 */
package org.tmatesoft.translator.client;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.process.TsAbstractCommand;
import org.tmatesoft.translator.process.TsCommandLineArguments;
import org.tmatesoft.translator.util.TsException;

public abstract class TsClientCommand<Args extends TsCommandLineArguments> extends TsAbstractCommand<TsClientEnvironment, Args> {

    protected TsClientCommand(@NotNull TsClientEnvironment environment, @NotNull Args arguments) {
        super(environment, arguments);
    }

    public final void execute() throws TsException {
        if (getArguments().showHelp()) {
            showHelp();
            return;
        }
        doExecute();
    }

    protected abstract void doExecute() throws TsException;

    /**
     * If the factory returns no help object, nothing is printed. Any failure while printing help
     * is only logged, so a help request never fails the command.
     */
    private void showHelp() {
        TsHelp help = getEnvironment().createCommandHelp(getArguments().getCommandName());
        if (help != null) {
            try {
                help.execute();
            } catch (Throwable th) {
                TsLogger.getLogger().info(th);
            }
        }
    }

    /**
     * Runs that only show help skip copying archived logs.
     */
    public boolean shouldCopyArchivedLogsToRepositories() {
        return !getArguments().showHelp();
    }

}
