// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.scheduler.config;

public enum RunMode {
    RUN_LOCALLY, RUN_ONCE_PER_CLUSTER
}
