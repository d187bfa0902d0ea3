package com.almworks.jira.structure.api.job;

/**
 * Implement this to create a scheduled job.<br/>
 * Register it with {@link ScheduledJobManager} to start it.
 */
public interface ScheduledJob {
  /**
   * Returns true if the job's schedule time is equal or after the time specified.
   */
  boolean shouldRun(long currentTime);

  /**
   * The code of the actual job.
   */
  void run() throws Exception;
}
