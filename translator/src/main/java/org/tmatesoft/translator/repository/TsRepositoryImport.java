package org.tmatesoft.translator.repository;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.client.ITsImportListener;
import org.tmatesoft.translator.client.ITsShutdownListener;
import org.tmatesoft.translator.client.ITsUninstallListener;
import org.tmatesoft.translator.client.TsImportListenerWrapper;
import org.tmatesoft.translator.client.TsInstallArguments;
import org.tmatesoft.translator.client.undo.ITsUndoer;
import org.tmatesoft.translator.util.TsException;

/**
 * The <code>TsRepositoryImport</code> class represents an strategy for
 * installing translator on {@link TsRepository an existing repository}
 * and importing the existing history of that repository.
 *
 */
public class TsRepositoryImport {

    /**
     * Passed as the purge flag of the uninstall that follows every import.
     */
    private static final boolean PURGE = true;

    private TsRepositoryInstall repositoryInstall;

    private ITsImportListener listener;
    private ITsShutdownListener shutdownListener;
    /**
     * Unlike TsRepositoryConfigure, the undoer and canceller here have no DUMMY fallback and may
     * be handed on as null.
     */
    private ITsUndoer undoer;
    private ITsCanceller canceller;

    public TsRepositoryImport(@NotNull TsRepository repository) {
        repositoryInstall = repository.createInstall();
    }

    /**
     * Gets the import {@link ITsImportListener listener}
     * installed previously to handle import process events.
     *
     * @return the import listener installed or <code>ITsImportListener.DUMMY</code>
     * if nothing installed.
     */
    public ITsImportListener getListener() {
        if ( listener == null ) {
            return ITsImportListener.DUMMY;
        }

        return listener;
    }

    /**
     * Sets the import {@link ITsImportListener listener}
     * which should be used to handle import process events.
     *
     * @param importListener the listener to be set.
     */
    public TsRepositoryImport setListener(ITsImportListener importListener) {
        this.listener = importListener;
        return this;
    }

    public ITsShutdownListener getShutdownListener() {
        if (shutdownListener == null) {
            return ITsShutdownListener.DUMMY;
        }

        return shutdownListener;
    }

    /**
     * Sets the {@link ITsShutdownListener shutdown listener}
     * which should be used during the import process.
     *
     * @param shutdownListener the listener to be set.
     */
    public void setShutdownListener(ITsShutdownListener shutdownListener) {
        this.shutdownListener = shutdownListener;
    }

    /**
     * Gets the {@link ITsUndoer} listener installed for the current installation strategy.
     *
     * @return the undoer listener installed.
     */
    public ITsUndoer getUndoer() {
        return undoer;
    }

    /**
     * Sets the {@link ITsUndoer} listener.
     *
     * @param undoer the undoer listener to be set.
     */
    public TsRepositoryImport setUndoer(ITsUndoer undoer) {
        this.undoer = undoer;
        return this;
    }

    /**
     * Gets the {@link ITsCanceller canceller}
     * installed previously to handle canceling an operation.
     *
     * @return the operation canceller installed, or <code>null</code>
     * if nothing installed.
     */
    public ITsCanceller getCanceller() {
        return canceller;
    }

    /**
     * Sets the {@link ITsCanceller canceller}
     * which should be used to handle canceling an operation.
     *
     * @param canceller the canceller instance to be set.
     */
    public void setCanceller(ITsCanceller canceller) {
        this.canceller = canceller;
    }

    /**
     * setDefaults resets the install's undoer and listener, which is why run applies this object's
     * collaborators again after setup.
     */
    public TsRepositoryImport setup(@NotNull TsInstallArguments arguments) {
        repositoryInstall = repositoryInstall.setDefaults().setup(arguments);
        return this;
    }

    /**
     * An import is an install followed by an uninstall with PURGE. The uninstall uses dummy
     * listeners and runs only if the install returns normally.
     */
    public void run() throws TsException {
        repositoryInstall.setUndoer(getUndoer());
        repositoryInstall.setCanceller(getCanceller());
        repositoryInstall.setListener(new TsImportListenerWrapper(getListener()));
        repositoryInstall.setShutdownListener(getShutdownListener());
        repositoryInstall.run();
        repositoryInstall.getRepository().uninstall(PURGE, ITsUninstallListener.DUMMY, ITsShutdownListener.DUMMY, getCanceller());
    }

}
