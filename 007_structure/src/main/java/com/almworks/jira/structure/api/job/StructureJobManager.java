package com.almworks.jira.structure.api.job;

import com.almworks.jira.structure.api.util.CallableE;

import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs {@link StructureJob} instances in the background and returns ids used later for lookup and
 * cancellation.
 */
public interface StructureJobManager {
  /**
   * Puts the job in the queue of jobs that run one after another.
   */
  long enqueue(@NotNull StructureJob job) throws StructureJobException;

  /**
   * Runs the job on the "user" executor.
   */
  long execute(@NotNull StructureJob job) throws StructureJobException;

  /**
   * Runs the job on the executor with the given id.
   */
  long execute(@NotNull StructureJob job, String executorId) throws StructureJobException;

  /**
   * Runs the callable on the executor with the given id, as the current user; its result is
   * available through {@link #getFuture}.
   */
  long execute(@NotNull CallableE<?, ?> callable, @NotNull String executorId) throws StructureJobException;

  /**
   * @return the future of a job started by the current user, or null
   */
  @Nullable
  <T> Future<T> getFuture(@Nullable Long jobId);

  /**
   * Schedules the job for repeated runs. The job must implement {@link StructureJob#reset()}.
   *
   * @param initial delay before the first run, in ms
   * @param interval delay between the end of a run and the start of the next one, in ms
   */
  long schedule(long initial, long interval, @NotNull StructureJob job) throws StructureJobException;

  /**
   * Takes an ID returned by enqueue, execute or schedule; the result is nullable, so check it
   * before use.
   */
  @Nullable
  StructureJob getJob(Long jobId);

  /**
   * Cancels the job; if it is running, it is interrupted.
   */
  void cancel(Long jobId);
}
