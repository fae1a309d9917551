// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.scheduler;

public interface JobRunner {
    JobRunnerResponse runJob(JobRunnerRequest request);
}
