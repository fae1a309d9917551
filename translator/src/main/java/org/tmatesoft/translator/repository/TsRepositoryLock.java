/*
 * Takes an exclusive lock on a repository's daemon pid file before an operation runs.
 * lockRepository polls every 500 ms. On each pass it reads the pid file and deletes it when its
 * content is not OK or its process has stopped. It can wait for a live daemon's pid file to go
 * away, and then tries the file lock. When the shared wait time reaches the limit, a Handler
 * decides what happens: DEFAULT throws a hint, while KILL_PROCESS kills the recorded process or
 * defers to DEFAULT. The lock is held until release is called.
 */
package org.tmatesoft.translator.repository;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.daemon.TsDaemonOptions;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.process.TsDaemonInfo;
import org.tmatesoft.translator.process.TsFileLock;
import org.tmatesoft.translator.process.TsPidFile;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsPlatform;
import org.tmatesoft.translator.util.TsVersion;

public class TsRepositoryLock {

    public interface Handler {
        void onTimeoutWaitingForRunning(@NotNull File repositoryDirectory, @NotNull TsDaemonInfo info, @NotNull TsPidFile pidFile, @NotNull TsPlatform platform) throws TsException;
        void onTimeoutLockingRepository(@NotNull File repositoryDirectory, @NotNull TsPlatform platform) throws TsException;
    }

    /**
     * Limit in milliseconds. One counter accumulates across both the daemon-exit wait and the lock
     * retry wait and is never reset, so four 500 ms sleeps in any mix reach it.
     */
    private static final long EXCLUSIVE_LOCK_TIMEOUT = 2000;

    private final TsFileLock pidFileLock;

    @Nullable
    public static TsRepositoryLock lockRepository(@NotNull TsRepository repository, boolean waitForDaemonToExit, @NotNull ITsCanceller canceller, Handler handler) throws TsException {
        final TsDaemonOptions options = repository.loadDaemonOptions();
        return lockRepository(repository, waitForDaemonToExit, options, canceller, handler);
    }

    @Nullable
    public static TsRepositoryLock lockRepository(@NotNull TsRepository repository, boolean waitForDaemonToExit, @NotNull TsDaemonOptions options, @NotNull ITsCanceller canceller, Handler handler) throws TsException {
        // Returns null when a handler returns without throwing. With KILL_PROCESS, the caller
        // therefore gets null even after the process was killed, and has to call again.
        final TsPidFile pidFile = new TsPidFile(options.getPidFile());

        long time = 0;
        TsFileLock pidFileLock = null;
        while (pidFileLock == null) {
            canceller.checkCancelled();

            final TsDaemonInfo info = pidFile.readDaemonInfo();
            TsLogger.getLogger().info("Daemon info %s from file '%s'", info, pidFile.getFile());
            // A pid file left by a process that no longer runs, or one whose content is not OK, is
            // deleted. That way only a live daemon keeps the wait going.
            if (info.isOK()) {
                final boolean isProcessRunning = repository.getPlatform().isProcessRunning(info.getPid());
                if (!isProcessRunning) {
                    pidFile.delete();
                }
            } else {
                pidFile.delete();
            }

            // The pid file still exists, so a live daemon holds it; sleep, count the time, and
            // start the pass again without trying the lock.
            if (waitForDaemonToExit && pidFile.exists()) {
                canceller.checkCancelled();

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    TsLogger.getLogger().info(e);
                    Thread.currentThread().interrupt();
                    throw TsException.create("Interrupted while waiting for running '%s' process to terminate.", TsVersion.getInstance().getScriptName());
                }

                time += 500;

                if (time >= EXCLUSIVE_LOCK_TIMEOUT) {
                    handler.onTimeoutWaitingForRunning(repository.getRepositoryDirectory(), info, pidFile, repository.getPlatform());
                    return null;
                }

                continue;
            }

            // tryLock can give null when another holder has the file; that case falls through to
            // the retry sleep below.
            pidFileLock = pidFile.tryLock();

            // When waiting for a daemon exit, the lock is kept only if no pid file exists at that
            // moment. Otherwise it is released and the loop retries, so a pid file that appeared
            // in between is re-examined.
            if (waitForDaemonToExit && pidFileLock != null && pidFile.exists()) {
                final boolean successfullyReleased = pidFileLock.release();
                if (!successfullyReleased) {
                    TsLogger.getLogger().info("Failed to release exclusive lock");
                }
                pidFileLock = null;
            }

            if (pidFileLock == null) {
                canceller.checkCancelled();

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    TsLogger.getLogger().info(e);
                    Thread.currentThread().interrupt();
                    throw TsException.create("Interrupted while locking repository at '%s'.", repository.getRepositoryDirectory());
                }

                time += 500;

                if (time >= EXCLUSIVE_LOCK_TIMEOUT) {
                    handler.onTimeoutLockingRepository(repository.getRepositoryDirectory(), repository.getPlatform());
                    return null;
                }
            }
        }

        // The file lock now belongs to the returned object, and release must be called to free it.
        return new TsRepositoryLock(pidFileLock);
    }

    private TsRepositoryLock(TsFileLock pidFileLock) {
        this.pidFileLock = pidFileLock;
    }

    /**
     * A failed release is logged and reported to the caller through the result, not thrown.
     */
    public boolean release() {
        final boolean successfullyReleased = pidFileLock.release();
        if (!successfullyReleased) {
            TsLogger.getLogger().info("Failed to release exclusive lock");
        }
        return successfullyReleased;
    }

    /**
     * Both callbacks throw, so lockRepository never returns null with this handler; a timeout
     * always ends in a TsException.
     */
    public static Handler DEFAULT = new Handler() {
        @Override
        public void onTimeoutWaitingForRunning(@NotNull File repositoryDirectory, @NotNull TsDaemonInfo info, @NotNull TsPidFile pidFile, @NotNull TsPlatform platform) throws TsException {
            throw TsException.create("Time out waiting for running '%s' process (pid = %s) to terminate.\n\n" +
                    "Please, terminate the process manually and then repeat the operation\n" +
                    "or delete '%s' file to force operation to run.",
                    TsVersion.getInstance().getScriptName(), info.getPid(), pidFile.getFile()
            );
        }

        @Override
        public void onTimeoutLockingRepository(@NotNull File repositoryDirectory, @NotNull TsPlatform platform) throws TsException {
            throw TsException.create("Time out locking repository at '%s'.\n\n" +
                    "Please make sure that no other %s process is running now on this repository\n" +
                    "and then repeat the operation.",
                    repositoryDirectory, TsVersion.getInstance().getScriptName()
            );
        }
    };

    public static Handler KILL_PROCESS = new Handler() {
        @Override
        public void onTimeoutWaitingForRunning(@NotNull File repositoryDirectory, @NotNull TsDaemonInfo info, @NotNull TsPidFile pidFile, @NotNull TsPlatform platform) throws TsException {
            // When the daemon info is not OK, nothing is killed and the method returns, leaving
            // lockRepository to return null.
            if (info.isOK()) {
                final boolean killed = platform.killProcess(info.getPid());
                if (!killed) {
                    throw TsException.create("Unable to kill process (pid = %s) that works with the repository at '%s'.\n\n" +
                            "Please, terminate it manually and then repeat the operation.",
                            info.getPid(), repositoryDirectory);
                }
                // The pid file is removed after a successful kill, so the next lock attempt does
                // not wait on it again.
                pidFile.delete();
            }
        }

        @Override
        public void onTimeoutLockingRepository(@NotNull File repositoryDirectory, @NotNull TsPlatform platform) throws TsException {
            DEFAULT.onTimeoutLockingRepository(repositoryDirectory, platform);
        }
    };
}
