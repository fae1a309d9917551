// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.scheduler.config;

import java.util.Date;

public final class Schedule {
    private final long intervalMillis;
    private final Date firstRunTime;

    private Schedule(long intervalMillis, Date firstRunTime) {
        this.intervalMillis = intervalMillis;
        this.firstRunTime = firstRunTime;
    }

    public static Schedule forInterval(long intervalMillis, Date firstRunTime) {
        return new Schedule(intervalMillis, firstRunTime);
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }

    public Date getFirstRunTime() {
        return firstRunTime;
    }
}
