package com.almworks.jira.structure.services;

/**
 * Runs StructureJob instances and returns ids used later for lookup and feedback.
 */
public interface StructureJobManager {
  /**
   * Enqueues the given job for execution.
   */
  long enqueue(StructureJob job) throws StructureJobException;

  /**
   * Schedules the job for repeated execution.
   * @param interval min time between job attempts, in ms
   * @param firstExecutionDelay delay before first attempt (0 for immediate)
   * @return id of the scheduled job 
   */
  long schedule(long interval, long firstExecutionDelay, StructureJob job) throws StructureJobException;

  StructureJob getJob(Long id);

  /**
   * Inspects the status of the job with the given id.
   * @return a non-null {@link StructureJobFeedback} class if a job with the given id exists, null otherwise.
   */
  StructureJobFeedback feedback(Long id);

}
