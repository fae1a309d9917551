package org.tmatesoft.translator.repository;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.client.ITsConfigureListener;
import org.tmatesoft.translator.client.TsConfigureArguments;
import org.tmatesoft.translator.client.undo.ITsUndoer;
import org.tmatesoft.translator.history.ITsSubversionListener;
import org.tmatesoft.translator.history.TsSubversionListenerAdapter;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsPlatform;

/**
 * The <code>TsRepositoryConfigure</code> abstract class represents a
 * strategy to configure an {@link TsRepository existing repository}.
 *
 */
public abstract class TsRepositoryConfigure {

    protected static final String DEFAULT_PATHNAME_ENCODING = "UTF-8";

    private final TsRepository repository;

    /**
     * Unset collaborators stay null. The getters substitute DUMMY objects, so subclasses should
     * read them through the getters, not the fields.
     */
    private ITsUndoer undoer;
    private ITsConfigureListener listener;
    private ITsSubversionListener subversionListener;
    private ITsCanceller canceller;
    private boolean installJars;

    protected TsRepositoryConfigure(TsRepository repository) {
        this.repository = repository;
        // Jars are installed unless setInstallJars(false) is called later.
        this.installJars = true;
    }

    public abstract void run() throws TsException;

    /**
     * Gets the instance of the {@link TsRepository} class
     * which this configure strategy is intended for.
     *
     * @return the reference to an instance of the repository.
     */
    protected TsRepository getRepositoryBase() {
        return repository;
    }

    /**
     * Gets the instance of the {@link ITsRepositoryArea} interface
     * for the repository being converted.
     *
     * @return the instance of the area for the repository being converted.
     */
    @NotNull
    public ITsRepositoryArea getRepositoryArea() {
        return repository.getRepositoryArea();
    }

    /**
     * Gets the java.io.File reference for the repository directory.
     *
     * @return the java.io.File reference for the repository directory.
     */
    @NotNull
    public File getRepositoryDirectory() {
        return repository.getRepositoryDirectory();
    }

    /**
     * Gets the instance of the {@link TsPlatform} class used by the
     * current platform environment.
     *
     * @return the instance of the current platform.
     */
    @NotNull
    public TsPlatform getPlatform() {
        return repository.getPlatform();
    }

    /**
     * Gets the {@link ITsUndoer} listener installed for the current installation strategy.
     *
     * @return the undoer listener installed or <code>ITsUndoer.DUMMY</code>
     * if nothing installed.
     */
    public ITsUndoer getUndoer() {
        if ( undoer == null ) {
            return ITsUndoer.DUMMY;
        }

        return undoer;
    }

    /**
     * Sets the {@link ITsUndoer} listener.
     *
     * @param undoer the undoer listener to be set.
     */
    public TsRepositoryConfigure setUndoer(ITsUndoer undoer) {
        this.undoer = undoer;
        return this;
    }

    /**
     * Gets the configure {@link ITsConfigureListener listener}
     * installed previously to handle process informational events.
     *
     * @return the configure listener installed or <code>ITsConfigureListener.DUMMY</code>
     * if nothing installed.
     */
    public ITsConfigureListener getListener() {
        if ( listener == null ) {
            return ITsConfigureListener.DUMMY;
        }

        return listener;
    }

    /**
     * Sets the configure {@link ITsConfigureListener listener}
     * which should be used to handle process informational events.
     *
     * @param listener the listener to be set.
     */
    public TsRepositoryConfigure setListener(ITsConfigureListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Sets the {@link ITsSubversionListener subversion listener}
     * which should be used to handle changes in the subversion repository.
     *
     * @param subversionListener the listener to be set.
     */
    public void setSubversionListener(ITsSubversionListener subversionListener) {
        this.subversionListener = subversionListener;
    }

    /**
     * Gets the {@link ITsSubversionListener listener}
     * installed previously to handle changes in the subversion repository.
     *
     * @return the subversion repository listener installed or a new
     * <code>TsSubversionListenerAdapter</code> if nothing installed.
     */
    public ITsSubversionListener getSubversionListener() {
        // Unlike the other getters, this one stores the adapter it creates, so repeated calls
        // return the same instance.
        if (subversionListener == null) {
            subversionListener = new TsSubversionListenerAdapter();
        }

        return subversionListener;
    }

    /**
     * Gets the {@link ITsCanceller canceller}
     * installed previously to handle canceling an operation.
     *
     * @return the operation canceller installed or <code>ITsCanceller.DUMMY</code>
     * if nothing installed.
     */
    public ITsCanceller getCanceller() {
        if ( canceller == null ) {
            return ITsCanceller.DUMMY;
        }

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

    public boolean isInstallJars() {
        return installJars;
    }

    public TsRepositoryConfigure setInstallJars(boolean installJars) {
        this.installJars = installJars;
        return this;
    }

    /**
     * Resets only the undoer, the listener and jar installation. The canceller and the subversion
     * listener keep their current values.
     */
    public TsRepositoryConfigure setDefaults() {
        return setUndoer(ITsUndoer.DUMMY)
                .setListener(ITsConfigureListener.DUMMY)
                .setInstallJars(true);
    }

    /**
     * The base implementation ignores the arguments and returns this unchanged.
     */
    public TsRepositoryConfigure setup(TsConfigureArguments arguments) {
        return this;
    }

    /**
     * Returns the host name only when it contains a dot. A null host, a failed lookup or a
     * single-label name such as "buildhost" all yield "localhost", while "buildhost.lan" is
     * returned as is.
     */
    @NotNull
    protected static String resolveLocalHostName() {
        try {
            final InetAddress localHost = InetAddress.getLocalHost();
            if (localHost == null) {
                return "localhost";
            }

            final String hostName = localHost.getHostName();
            if (hostName == null || !hostName.contains(".")) {
                return "localhost";
            }

            return hostName;
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

}
