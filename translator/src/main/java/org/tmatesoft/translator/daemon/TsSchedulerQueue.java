/*
 * Runs a background daemon thread that repeatedly polls each repository listed in a scheduler
 * area's configuration and asks the idle ones to fetch. The run loop clears the idle flag, calls
 * doPoll, then sets the flag and sleeps for the time doPoll returned, so isIdle reads true only
 * between rounds. doPoll rereads the configuration on every round, so a changed repository list or
 * fetch interval takes effect on the next pass.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.messages.ITsSyncListener;
import org.tmatesoft.translator.messages.TsTranslationMessage;
import org.tmatesoft.translator.repository.ITsCanceller;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.TsRepository;
import org.tmatesoft.translator.repository.TsRepositoryAreaFactory;
import org.tmatesoft.translator.scheduler.TsSchedulerArea;
import org.tmatesoft.translator.scheduler.TsSchedulerConfig;
import org.tmatesoft.translator.util.TsException;

public class TsSchedulerQueue extends Thread {
    /**
     * Sleep time kept when a round fails before doPoll can return its own value: 60 * 1000 = 60000
     * ms, one minute.
     */
    private static final long DEFAULT_FETCH_INTERVAL = 60 * 1000;

    private final File schedulerAreaPath;
    private final AtomicBoolean isIdle;
    private final TsDaemon daemon;

    public TsSchedulerQueue(TsDaemon daemon, File schedulerArea) {
        // Marked as a daemon thread so the JVM can exit without waiting for this endless loop.
        setDaemon(true);
        isIdle = new AtomicBoolean(true);
        this.daemon = daemon;
        this.schedulerAreaPath = schedulerArea;
    }

    public boolean isIdle() {
        synchronized (isIdle) {
            return isIdle.get();
        }
    }

    protected void setIdle(boolean idle) {
        isIdle.set(idle);
    }

    protected File getSchedulerAreaPath() {
        return schedulerAreaPath;
    }

    @Override
    public void run() {
        TsLogger.getLogger().info("scheduler queue started");

        while (true) {
            setIdle(false);

            // Preset so that if doPoll throws, the finally block still sleeps a full default
            // interval instead of starting the next round at once.
            long idleTime = DEFAULT_FETCH_INTERVAL;

            try {
                idleTime = doPoll();
            } catch (TsException e) {
                TsLogger.getLogger().info(e, "error polling repositories");
            } finally {
                setIdle(true);
                TsLogger.getLogger().info("about to be idle for %s", idleTime + "ms.");

                try {
                    // An interrupt only cuts this sleep short; it is logged and the loop goes
                    // straight into the next round.
                    Thread.sleep(idleTime);
                } catch (InterruptedException e) {
                    TsLogger.getLogger().info(e);
                }
            }
        }
    }

    private long doPoll() throws TsException {
        final long pollStartTime = System.currentTimeMillis();

        final TsSchedulerArea area = TsSchedulerArea.detect(getSchedulerAreaPath());
        final TsSchedulerConfig configuration = new TsSchedulerConfig(area.getConfigurationFile());
        final long fetchInterval = configuration.getFetchInterval();

        List<File> repositories = configuration.getRepositories();

        for (File repositoryPath : repositories) {
            TsLogger.getLogger().info("polling: %s", repositoryPath);
            try {
                ITsRepositoryArea repositoryArea = TsRepositoryAreaFactory.detect(repositoryPath);
                TsRepository repository = repositoryArea.createRepository(daemon.getPlatform());
                TsRepositoryOptions repositoryOptions = repository.loadRepositoryOptionsEnsureExistence();

                File repositoryPidFile = repositoryOptions.getDaemonOptions().getPidFile();

                // A repository whose pid file exists is logged as not idle and skipped; only one
                // with no pid file gets a fetch command, sent through a new daemon client that
                // logs each translated revision.
                if (!repositoryPidFile.exists()) {
                    TsLogger.getLogger().info("repository at '%s' is idle, will poll", repositoryPath);

                    TsDaemonClient daemonClient = new TsDaemonClient(repositoryOptions.getDaemonOptions(), repositoryArea.getRepositoryDirectory(),
                            daemon.getPlatform(), ITsCanceller.DUMMY, "fetch command");
                    daemonClient.sendFetchCommand(new ITsSyncListener.Adapter() {
                        @Override
                        public void onTranslation(@NotNull TsTranslationMessage message) {
                            TsLogger.getLogger().info("translated: r%s => %s", message.getRevision(), message.getCommitId());
                        }
                    });
                } else {
                    TsLogger.getLogger().info("repository at '%s' is not idle, skipping poll task", repositoryPath);
                }
            } catch (TsException e) {
                // A failure on one repository is logged and the loop moves on to the next, so one
                // bad path does not end the round.
                TsLogger.getLogger().info(e, "error while polling repository at '%s'", repositoryPath);
            }
        }
        long spentTime = System.currentTimeMillis() - pollStartTime;
        // Subtracts the round's duration from the configured interval: with 60000 ms configured
        // and 15000 ms spent, the thread sleeps 45000 ms; if 70000 ms were spent, the result is
        // clamped to 0 and the next round starts at once.
        return Math.max(0, fetchInterval - spentTime); // check if fetch interval has already expired
    }
}
