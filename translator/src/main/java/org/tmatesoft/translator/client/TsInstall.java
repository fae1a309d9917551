/*
 * Runs the "install" command: it resolves the repository at the argument path, configures a
 * TsRepositoryInstall with the arguments, undoer, listeners and environment as canceller, then
 * runs it. Progress goes to a console-backed TsInstallListener, which is told when the install
 * starts and finishes. Any Throwable from the install is routed to handleError. A cancellation is
 * reported and rethrown as is. Any other failure is reported as an abort, recorded undo actions
 * are rolled back, and the original error is rethrown as a TsException.
 */
package org.tmatesoft.translator.client;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.process.TsCommandDescription;
import org.tmatesoft.translator.process.TsDefaultCommandFactory;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.TsRepository;
import org.tmatesoft.translator.repository.TsRepositoryAreaFactory;
import org.tmatesoft.translator.repository.TsRepositoryInstall;
import org.tmatesoft.translator.util.TsCancelException;
import org.tmatesoft.translator.util.TsException;

public class TsInstall extends TsClientCommand<TsInstallArguments> {

    /**
     * Declares the command name and the five install-specific options it accepts. These are the
     * same constants TsInstallArguments uses to read option values.
     */
    private static final TsCommandDescription DESCRIPTION = new TsCommandDescription.Builder()
            .setCommandName("install")
            .addOption(TsInstallArguments.REBUILD)
            .addOption(TsInstallArguments.RECOVER)
            .addOption(TsInstallArguments.CLONE)
            .addOption(TsInstallArguments.REBUILD_FROM_REVISION)
            .addOption(TsInstallArguments.REFETCH)
            .build();

    @NotNull
    public static TsDefaultCommandFactory<TsInstallArguments, TsClientEnvironment, TsInstall> factory() {
        return TsDefaultCommandFactory.create(DESCRIPTION, TsInstallArguments.class, TsInstall.class);
    }

    public TsInstall(@NotNull TsClientEnvironment environment, @NotNull TsInstallArguments arguments) {
        super(environment, arguments);
    }

    @Override
    protected void doExecute() throws TsException {
        final File path = getArguments().getPath();

        // The listener is created before the try block because both the success path and
        // handleError report to it.
        TsInstallListener listener = new TsInstallListener(getConsole(), getArguments());
        TsShutdownListener shutdownListener = new TsShutdownListener(getConsole(), true, false);

        // startInstall runs outside the try, so a failure here propagates directly, with no
        // abortInstall call and no undo.
        listener.startInstall();
        try {
            // The repository kind is detected from the path. Setup, undoer, listener, shutdown
            // listener and canceller are all assigned before run() starts the install.
            ITsRepositoryArea repositoryArea = TsRepositoryAreaFactory.detect(path);
            TsRepository repository = repositoryArea.createRepository(getPlatform());
            TsRepositoryInstall install = repository.createInstall();
            install.setup(getArguments());
            install.setUndoer(getUndoer());
            install.setListener(listener);
            install.setShutdownListener(shutdownListener);
            install.setCanceller(getEnvironment());
            install.run();
            // finishInstall sits inside the try, so an exception it throws still goes through
            // abort handling and undo.
            listener.finishInstall();
        } catch (Throwable th) {
            handleError(th, listener);
        }
    }

    /**
     * Rethrows every error as a TsException after telling the listener whether the install was
     * cancelled or aborted. Undo runs only on the abort path.
     */
    private void handleError(Throwable th, TsInstallListener listener) throws TsException {
        // Cancellation is reported as cancelInstall and rethrown at once, leaving any recorded
        // undo actions untouched.
        if (th instanceof TsCancelException) {
            listener.cancelInstall();
            throw TsException.wrap(th);
        }
        listener.abortInstall();
        final boolean hasActionsToUndo = getUndoer().hasUndoActions();
        // Undo runs only when actions were recorded, and rollback() is reported only after undoAll
        // returns without throwing.
        if (hasActionsToUndo) {
            try {
                getUndoer().undoAll();
                listener.rollback();
            } catch (Throwable ignored) {
                TsLogger.getLogger().info(
                        ignored,
                        "An exception occurred while undoing of '%s' command.",
                        getArguments().getCommandName()
                );
            }
        }
        throw TsException.wrap(th);
    }
}
