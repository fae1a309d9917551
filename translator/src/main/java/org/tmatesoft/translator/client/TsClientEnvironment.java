/*
 * Wraps the process environment for client commands. It exposes the process environment's platform
 * and console, creates command help through the supplied factory, and acts as a canceller that
 * reads cancellation from the process's cancel hook. Long-running work calls checkCancelled()
 * between steps and stops when it throws.
 */
package org.tmatesoft.translator.client;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.process.ITsCommandEnvironment;
import org.tmatesoft.translator.process.TsConsole;
import org.tmatesoft.translator.process.TsProcessEnvironment;
import org.tmatesoft.translator.repository.ITsCanceller;
import org.tmatesoft.translator.util.TsCancelException;
import org.tmatesoft.translator.util.TsPlatform;

public class TsClientEnvironment implements ITsCommandEnvironment, ITsCanceller {

    private final TsProcessEnvironment processEnvironment;
    private final TsHelp.Factory commandHelpFactory;

    public TsClientEnvironment(@NotNull TsProcessEnvironment processEnvironment, @NotNull TsHelp.Factory commandHelpFactory) {
        this.processEnvironment = processEnvironment;
        this.commandHelpFactory = commandHelpFactory;
    }

    public @NotNull TsPlatform getPlatform() {
        return processEnvironment.getPlatform();
    }

    public @NotNull TsConsole getConsole() {
        return processEnvironment.getConsole();
    }

    public @NotNull TsProcessEnvironment getProcessEnvironment() {
        return processEnvironment;
    }

    public @Nullable TsHelp createCommandHelp(@Nullable String commandName) {
        return commandHelpFactory.createDefaultHelp(this, commandName);
    }

    /**
     * When no hook is registered, this never throws. Once the hook thread has run and set its
     * flag, every later call throws TsCancelException, so an operation stops at its next check.
     */
    public void checkCancelled() throws TsCancelException {
        TsCancelHook cancelHook = getProcessEnvironment().getCancelHook();
        if (cancelHook != null && cancelHook.isCancelled()) {
            throw new TsCancelException("Operation cancelled.");
        }
    }

    /**
     * Both hook methods delegate to the process environment, which owns the hook's lifecycle.
     */
    public void registerCancelHook() {
        processEnvironment.registerCancelHook();
    }

    public void unblockCancelHook() {
        processEnvironment.unblockCancelHook();
    }

}
