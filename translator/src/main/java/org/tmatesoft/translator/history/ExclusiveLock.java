/*
 * Acquires the lock on a repository's daemon info file by polling in a loop, or gives up and
 * returns null. Each pass first removes a daemon record that is empty or that belongs to another
 * repository location. It then either waits for an existing holder (opportunistic mode) or calls
 * tryLock, sleeping 500 ms after each failed step. Both kinds of sleep add to one counter, and
 * when it reaches TIMEOUT_MS the LockFailureHandler is told why and null is returned. A returned
 * ExclusiveLock wraps the ProcessLock until release unlocks it.
 */
package org.tmatesoft.translator.history;

import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.logging.TranslatorLog;
import org.tmatesoft.translator.model.RepositoryPaths;
import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.DaemonInfoFile;
import org.tmatesoft.translator.process.ProcessLock;
import org.tmatesoft.translator.util.SyncIOException;

public class ExclusiveLock {

    /**
     * Total wait budget shared by both sleep branches in acquireFrom; with 500 ms steps it allows
     * four sleeps before a handler is called.
     */
    private static final long TIMEOUT_MS = 2000;

    /**
     * Delegates to acquireFrom using the repository's own configuration to locate the daemon info
     * file.
     */
    public static ExclusiveLock acquire(Repository repository, final boolean opportunistic, Callback callback, LockFailureHandler handler) throws SyncIOException {
        return acquireFrom(repository, opportunistic, repository.getConfig(), callback, handler);
    }

    public static ExclusiveLock acquireFrom(Repository repository, final boolean opportunistic, RepositoryConfig repositoryConfig,
                                            Callback callback, LockFailureHandler handler) throws SyncIOException {
        RepositoryPaths syncContext = repositoryConfig.getPaths();
        DaemonInfoFile daemonFile = new DaemonInfoFile(syncContext.getDaemonInfoFile());

        DaemonInfo daemon;

        // Counts milliseconds slept across all passes, whichever of the two sleep branches did the
        // sleeping.
        long timeWaited = 0;

        ProcessLock exclusiveLock = null;
        while (exclusiveLock == null) {
            // checkCancelled runs at the start of every pass and again before each sleep, so
            // cancellation is noticed between waits.
            callback.checkCancelled();
            daemon = daemonFile.read();
            TranslatorLog.get().debug("Daemon info %s from file '%s'", daemon, daemonFile.getFile());

            // A record that holds no daemon, or one naming a different repository location, is
            // deleted before any locking is tried; only a record for this repository's own
            // location is kept.
            if (daemon.isPresent()) {
                if (!repository.getLocation().isSame(daemon.getRepositoryPath())) daemonFile.delete();
            } else {
                daemonFile.delete();
            }
            
            // In opportunistic mode a lock already held on the daemon file means the method waits
            // rather than calling tryLock; after 2000 ms in total it calls onDaemonTimeout with
            // the daemon just read and returns null.
            if (opportunistic && daemonFile.isLocked()) {
                callback.checkCancelled();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    TranslatorLog.get().error(e);
                    // The interrupt flag is restored before it is turned into a SyncIOException,
                    // so callers further up still see that the thread was interrupted.
                    Thread.currentThread().interrupt();
                    throw SyncIOException.create("Interrupted while waiting for running daemon to terminate.");
                }

                timeWaited += 500;
                if (timeWaited >= TIMEOUT_MS) {
                    // We have been waiting long enough.
                    handler.onDaemonTimeout(repository.getName(), daemon, daemonFile, repository.getLocation());
                    return null;
                }

                continue;
            }

            exclusiveLock = daemonFile.tryLock();
            // After its own tryLock succeeds, opportunistic mode checks isLocked again; if that
            // still reports a lock, the new lock is released and treated as not acquired, so the
            // loop sleeps and tries again.
            if (opportunistic && exclusiveLock != null) {
                if (daemonFile.isLocked()) {
                    if (!exclusiveLock.unlock()) {
                        TranslatorLog.get().warning("Failed to release exclusive lock");
                    }
                    exclusiveLock = null;
                }
            }

            // A failed attempt sleeps 500 ms; for example, failures at 500, 1000 and 1500 ms keep
            // looping, and the sleep that brings the total to 2000 calls onLockTimeout and returns
            // null.
            if (exclusiveLock == null) {
                callback.checkCancelled();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    TranslatorLog.get().error(e);
                    Thread.currentThread().interrupt();
                    throw SyncIOException.create("Interrupted while locking repository '%s'.", repository.getName());
                }
                timeWaited += 500;

                if (timeWaited >= TIMEOUT_MS) {
                    // We have been waiting long enough.
                    handler.onLockTimeout(repository.getName(), repository.getLocation());
                    return null;
                }
            }
        }

        // Reached only when the loop exits with a non-null lock; every timeout path has already
        // returned null.
        return new ExclusiveLock(exclusiveLock);
    }

    /**
     * The process lock obtained from tryLock; release is the only code here that unlocks it.
     */
    private final ProcessLock lock;

    private ExclusiveLock(ProcessLock lock) {
        this.lock = lock;
    }

    /**
     * Returns the result of unlock and logs a warning when it is false, without throwing.
     */
    public boolean release() {
        boolean success = lock.unlock();
        if (!success) {
            TranslatorLog.get().warning("Failed to release exclusive lock");
        }
        return success;
    }

    /**
     * Shared handler instances that callers can pass as the handler argument of acquire or
     * acquireFrom.
     */
    public static LockFailureHandler ABORT_ON_TIMEOUT = new AbortOnTimeout();
    public static LockFailureHandler WAIT_ON_TIMEOUT = new WaitOnTimeout();

}
