/*
 * Delays daemon shutdown so that a newer request supersedes older ones still pending. Each
 * scheduleShutdown call takes an id from nextShutdownRequestId and queues a task on one daemon
 * thread, created on first use. When the task fires, it compares that id with
 * getLastShutdownRequestId. Example: a request with a 5000 ms delay, followed a second later by
 * another, leaves the first task doing nothing; only the second shuts down.
 */
package org.tmatesoft.translator.daemon;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.util.ProductInfo;

public class ShutdownScheduler {


    final DaemonContext           context;
    private ScheduledExecutorService executor;

    public ShutdownScheduler( DaemonContext context ) {
        this.context = context;
    }

    public synchronized void scheduleShutdown( long delayMillis, boolean force ) {
        // Creation happens inside this synchronized method, so concurrent first calls cannot
        // create two executors.
        if ( executor == null ) {
            executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public @NotNull Thread newThread( @NotNull Runnable r ) {
                    Thread result = new Thread(r);
                    result.setName(ProductInfo.getInstance().getName() + "-shutdown-scheduler");
                    result.setDaemon(true);
                    return result;
                }
            });
        }
        final long startedAt = context.nextShutdownRequestId();
        executor.schedule( new Runnable() {
            @Override
            public void run() {
                // shut down only if no newer shutdown request was made meanwhile
                if ( startedAt == getContext().getLastShutdownRequestId() ) {
                    getContext().shutdown( force );
                }
            }
        }, delayMillis, TimeUnit.MILLISECONDS );
    }

    final @NotNull DaemonContext getContext() {
        return context;
    }
}
