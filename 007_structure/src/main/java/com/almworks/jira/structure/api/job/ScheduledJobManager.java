package com.almworks.jira.structure.api.job;

/**
 * Starts {@link ScheduledJob scheduled jobs} and determines when they need to run.
 * Uses the specified key to guarantee running a job <b>only once</b> across the cluster (on DATA CENTER).<br/>
 * Actual start times may vary, but jobs should be able to eventually start.
 */
public interface ScheduledJobManager {
  /**
   * Registers a job under a key that keeps it to one run at a time across the cluster.
   */
  void addJob(String jobKey, ScheduledJob job);

  /**
   * The job might not be forcibly run if it is still running (may be long-running).
   *
   * @param jobKey string that specifies the job
   */
  void forceRun(String jobKey);

  /**
   * Takes the key given to addJob; the same key names the job in forceRun and getLastRunTime.
   */
  void removeJob(String jobKey);

  /**
   * Time of the job's last run, in the same units as ScheduledJob.shouldRun.
   */
  long getLastRunTime(String jobKey);
}
