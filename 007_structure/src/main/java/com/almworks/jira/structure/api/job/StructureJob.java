package com.almworks.jira.structure.api.job;

import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.Nullable;

/**
 * A unit of background work with a simple lifecycle state, run by {@link StructureJobManager}.
 */
public interface StructureJob {
  void job() throws Exception;

  /**
   * Brings the job back to {@link State#PENDING}, so it can be run again (scheduled jobs).
   */
  void reset();

  State getState();

  /**
   * @return the user on whose behalf the job runs, or null for a system job
   */
  @Nullable
  ApplicationUser getUser();

  enum State {
    PENDING, RUNNING, FINISHED
  }
}
