/*
 * Hands out staggered start times to bootstrap tasks that share one instance. The first call sets
 * the start to now plus the initial delay, and each call returns the current time and then
 * advances it by the initial interval. With a delay of 60 and an interval of 5, successive calls
 * return now+60000 ms, now+65000 ms, now+70000 ms.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettings;
import org.tmatesoft.subgit.stash.mirror.util.SgSchedulerOptions;

public class SgBootstrapSchedule {
    private final AtomicLong time;

    public static SgBootstrapSchedule scheduled() {
        return new SgBootstrapSchedule();
    }

    private SgBootstrapSchedule() {
        time = new AtomicLong(0);
    }

    /**
     * Synchronized so the zero check and the first set cannot race. The value 0 marks that no
     * start time has been set yet.
     */
    public synchronized long nextTime(@NotNull SgSettings settings) {
        SgSchedulerOptions schedulerOptions = settings.get(SgMirrorOption.SCHEDULER_OPTIONS);
        if (time.get() == 0) {
            long now = System.currentTimeMillis();
            time.set(now + 1000 * schedulerOptions.getInitialDelay());
        }
        return time.getAndAdd(1000 * schedulerOptions.getInitialInterval());
    }
}
