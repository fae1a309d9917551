// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;

public interface JobRunnerRequest {
    JobConfig getJobConfig();

    JobId getJobId();
}
