/*
 * Delays daemon shutdown until a period of inactivity has passed. Each scheduleShutdown call
 * stamps activity on the daemon and queues a task that shuts down only if no later stamp has
 * replaced it, so an earlier request is dropped once a newer one arrives.
 */
package org.tmatesoft.translator.daemon;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.util.TsVersion;

public class TsShutdownScheduler {

    private final TsDaemon daemon;
    private ScheduledExecutorService scheduler;

    public TsShutdownScheduler(TsDaemon daemon) {
        this.daemon = daemon;
    }

    public synchronized void scheduleShutdown(long in, final boolean force) {
        // The executor is created on the first call only; the method is synchronized so two
        // threads cannot each create one.
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @NotNull
                @Override
                public Thread newThread(@NotNull Runnable r) {
                    Thread t = new Thread(r);
                    t.setName(TsVersion.getInstance().getProgramName() + "-shutdown-scheduler");
                    // A daemon thread, so a pending shutdown task does not keep the JVM alive.
                    t.setDaemon(true);
                    return t;
                }
            });
        }

        final long timeStamp = daemon.markActivity();
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                // Example: call A gets stamp 1 and call B later gets stamp 2; when A's task runs,
                // the last activity time reads 2, so A does nothing and only B's task may shut the
                // daemon down.
                boolean wasIdle = timeStamp == daemon.getLastActivityTime();
                if (wasIdle) {
                    getDaemon().shutdown(force);
                }
            }
        }, in, TimeUnit.MILLISECONDS);
    }

    @NotNull
    private TsDaemon getDaemon() {
        return daemon;
    }
}
