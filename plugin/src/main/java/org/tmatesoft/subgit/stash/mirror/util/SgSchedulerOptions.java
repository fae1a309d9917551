/*
 * Holds three scheduler settings, a runner cap, an initial delay and an initial interval, which
 * are set once in the constructor and then only read.
 */
package org.tmatesoft.subgit.stash.mirror.util;

public class SgSchedulerOptions {

    private final int maxRunnersCount;
    private final int initialDelay;
    private final int initialInterval;

    public SgSchedulerOptions(int maxRunnersCount, int initialDelay, int initialInterval) {
        this.maxRunnersCount = maxRunnersCount;
        this.initialDelay = initialDelay;
        this.initialInterval = initialInterval;
    }

    public int getMaxRunnersCount() {
        return maxRunnersCount;
    }

    public int getInitialDelay() {
        return initialDelay;
    }

    public int getInitialInterval() {
        return initialInterval;
    }
}
