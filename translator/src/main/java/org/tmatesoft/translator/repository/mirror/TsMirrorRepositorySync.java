/*
 * Runs synchronisation of a mirror repository. sync asks the repository for its locations under
 * the stored options, syncs each in the order returned, and logs the time each location takes and
 * the time for the whole run. When a location fails, its diagnostics run with the error before the
 * error is rethrown as a TsException. The ref-delta check walks the same kind of location list.
 * createSyncQueue hands this object to a daemon queue.
 */
package org.tmatesoft.translator.repository.mirror;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.TsConflictRecoveryMode;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.daemon.ITsSyncQueue;
import org.tmatesoft.translator.daemon.TsDaemon;
import org.tmatesoft.translator.daemon.TsSyncQueue;
import org.tmatesoft.translator.hook.TsRefDelta;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.messages.ITsSyncListener;
import org.tmatesoft.translator.repository.ITsCanceller;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.ITsRepositorySync;
import org.tmatesoft.translator.repository.TsLocation;
import org.tmatesoft.translator.util.TsException;

/**
 * Syncs a mirror repository by syncing each of its locations in turn, stopping at the first
 * location that fails.
 */
public class TsMirrorRepositorySync implements ITsRepositorySync {

    /**
     * The only way to get an instance, since the constructor is private.
     */
    @NotNull
    public static TsMirrorRepositorySync newInstance(@NotNull TsMirrorRepository repository, @NotNull TsRepositoryOptions repositoryOptions) {
        return new TsMirrorRepositorySync(repository, repositoryOptions);
    }

    @NotNull
    private final TsMirrorRepository repository;
    @NotNull
    private final TsRepositoryOptions repositoryOptions;

    private TsMirrorRepositorySync(@NotNull TsMirrorRepository repository, @NotNull TsRepositoryOptions repositoryOptions) {
        this.repository = repository;
        this.repositoryOptions = repositoryOptions;
    }

    @NotNull
    public TsMirrorRepository getRepository() {
        return repository;
    }

    @NotNull
    public TsRepositoryOptions getRepositoryOptions() {
        return repositoryOptions;
    }

    @NotNull
    public ITsRepositoryArea getSvnRepositoryArea() {
        return repository.getRepositoryArea();
    }

    @NotNull
    public File getRepositoryDirectory() {
        return repository.getRepositoryDirectory();
    }

    /**
     * Each call builds a new queue bound to the given daemon and to this sync object.
     */
    public ITsSyncQueue createSyncQueue(TsDaemon daemon) {
        return new TsSyncQueue(daemon, this);
    }

    public void sync(@NotNull ITsSyncListener listener) throws TsException {
        TsLogger.getLogger().info("Repository sync started.");

        // Holds the start time here and is overwritten with the elapsed milliseconds once every
        // location is done.
        long syncTime = System.currentTimeMillis();

        // The location list is requested again on every call, always with the options given at
        // construction.
        List<TsLocation> locations = repository.getLocations(repositoryOptions);
        for (TsLocation location : locations) {
            long locationSyncTime = System.currentTimeMillis();
            try {
                // Uses a no-op canceller, so a location sync cannot be cancelled through this call
                // once started.
                location.sync(TsConflictRecoveryMode.CHECK_FAIL_SAFE_MODE, false, null, listener, ITsCanceller.DUMMY);
                // Turns the start stamp into elapsed time; for example, a start of 1000 and an end
                // of 1250 log 250 ms. This runs only when location.sync returns normally.
                locationSyncTime = System.currentTimeMillis() - locationSyncTime;
                TsLogger.getLogger().info("Location '%s' sync completed, sync took %s ms.", location.getGitDirectory(), locationSyncTime);
            } catch (Throwable th) {
                // Because Throwable is caught, Errors also reach diagnostics and are wrapped.
                // Diagnostics run before the rethrow, and the locations after this one are not
                // synced.
                location.createDiagnostics().setError(th).run();
                throw TsException.wrap(th);
            }
        }

        // Reached only when every location succeeded, so a failed run never logs a total time.
        syncTime = System.currentTimeMillis() - syncTime;
        TsLogger.getLogger().info("Repository sync completed, sync took %s ms.", syncTime);
    }

    /**
     * Returns nothing; a normal return means no location rejected the deltas.
     */
    public void checkRefDeltasOldStateCorrespondToLocalReferences(@NotNull List<TsRefDelta> refDeltas) throws TsException {
        // Every location is checked against the same deltas; the first one that throws stops the
        // loop.
        List<TsLocation> locations = repository.getLocations(repositoryOptions);
        for (TsLocation location : locations) {
            location.checkRefDeltasOldStateCorrespondToLocalReferences(refDeltas);
        }
    }
}
