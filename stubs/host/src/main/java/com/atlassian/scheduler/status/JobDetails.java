// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.scheduler.status;

import com.atlassian.scheduler.config.JobId;

public interface JobDetails {
    JobId getJobId();
}
