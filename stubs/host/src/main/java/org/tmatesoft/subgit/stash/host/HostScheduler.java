// Stand-in host service: runs the registered job runners on their jobs' schedules in this process.
package org.tmatesoft.subgit.stash.host;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HostScheduler implements SchedulerService {
    private static final Logger LOG = Logger.getLogger(HostScheduler.class.getName());

    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<JobRunnerKey, JobRunner>();
    private final Map<JobId, Job> jobs = new ConcurrentHashMap<JobId, Job>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "host-scheduler");
            thread.setDaemon(true);
            return thread;
        }
    });

    public void registerJobRunner(JobRunnerKey key, JobRunner runner) {
        runners.put(key, runner);
    }

    public void unregisterJobRunner(JobRunnerKey key) {
        runners.remove(key);
    }

    /**
     * Replaces a job of the same id. The first run is at the schedule's first run time (now if none), then
     * one every interval; an interval of 0 runs once.
     */
    public synchronized void scheduleJob(JobId jobId, JobConfig config) throws SchedulerServiceException {
        Schedule schedule = config.getSchedule();
        if (schedule == null || schedule.getIntervalMillis() < 0) {
            throw new SchedulerServiceException("Job " + jobId + " has no valid schedule");
        }
        unscheduleJob(jobId);
        long delay = schedule.getFirstRunTime() == null ? 0 : Math.max(0, schedule.getFirstRunTime().getTime() - System.currentTimeMillis());
        Job job = new Job(jobId, config);
        job.future = schedule.getIntervalMillis() == 0
                ? executor.schedule(job, delay, TimeUnit.MILLISECONDS)
                : executor.scheduleAtFixedRate(job, delay, schedule.getIntervalMillis(), TimeUnit.MILLISECONDS);
        jobs.put(jobId, job);
    }

    public synchronized void unscheduleJob(JobId jobId) {
        Job job = jobs.remove(jobId);
        if (job != null) {
            job.future.cancel(false);
        }
    }

    public List<JobDetails> getJobsByJobRunnerKey(JobRunnerKey key) {
        List<JobDetails> result = new ArrayList<JobDetails>();
        for (Job job : jobs.values()) {
            if (key.equals(job.config.getJobRunnerKey())) {
                result.add(job);
            }
        }
        return result;
    }

    public void shutdown() {
        executor.shutdownNow();
    }

    private class Job implements JobDetails, JobRunnerRequest, Runnable {
        private final JobId jobId;
        private final JobConfig config;
        private ScheduledFuture<?> future;

        Job(JobId jobId, JobConfig config) {
            this.jobId = jobId;
            this.config = config;
        }

        public JobId getJobId() {
            return jobId;
        }

        public JobConfig getJobConfig() {
            return config;
        }

        /**
         * A job whose runner is not registered is skipped until one is.
         */
        public void run() {
            JobRunner runner = runners.get(config.getJobRunnerKey());
            if (runner == null) {
                return;
            }
            try {
                JobRunnerResponse response = runner.runJob(this);
                LOG.fine("Job " + jobId + ": " + response);
            } catch (Throwable e) {
                LOG.log(Level.WARNING, "Job " + jobId + " failed", e);
            }
        }
    }
}
