/*
 * Scheduler job that calls cleanup on each non-null cleanable given to the constructor, in order.
 * Any Throwable from one cleanup is logged and swallowed so the rest still run, and the job always
 * reports success.
 */
package org.tmatesoft.subgit.stash.mirror.util;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class SgCleanupJobRunner implements JobRunner {

  /**
   * Key under which the scheduler finds this runner when the cleanup job is registered.
   */
  public static JobRunnerKey KEY = JobRunnerKey.of("org.tmatesoft.subgit:SgCleanupJobRunner");

  private final Logger log;
  private final ISgCleanable[] cleanable;

  public SgCleanupJobRunner(Logger log, ISgCleanable... cleanable) {
    this.log = log;
    this.cleanable = cleanable;
  }

  @Nullable
  @Override
  public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
    if (this.cleanable != null) {
      for (ISgCleanable cleanable : this.cleanable) {
        if (cleanable != null) {
          log.info("running cleanup for '" + cleanable.getClass().getSimpleName() + "' service");
          try {
            cleanable.cleanup();
          } catch (Throwable e) {
            // ignore any error
            log.info(e.getMessage(), e);
          }
        }
      }
    }
    log.info("cleanup completed");
    return JobRunnerResponse.success();
  }

}
