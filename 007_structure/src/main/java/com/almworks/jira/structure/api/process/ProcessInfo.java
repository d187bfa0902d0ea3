package com.almworks.jira.structure.api.process;

import com.almworks.jira.structure.api.util.I18nText;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.Nullable;

/**
 * Read-only view of a managed process; the status and parameters may be null before either one is
 * first set.
 */
public interface ProcessInfo {
  /**
   * Returns current process status (progress, state, error, etc.)
   * @return an object describing current process status
   */
  @Nullable
  ProcessStatus getStatus();

  /**
   * Returns current UI parameters
   * @return an object describing current UI parameters of this process
   */
  @Nullable
  ProcessDisplayParameters getParameters();

  /**
   * Returns true if the specified user can view this process's details.
   * @param user user to check
   * @return true if the {@code user} can look at this process's details
   */
  boolean isVisibleTo(@Nullable ApplicationUser user);

  /**
   * What the process is doing now, or null if not reported.
   */
  @Nullable
  I18nText getActivity();

  /**
   * @return 0..100, or -1 if the process is unknown
   */
  int getPercentComplete();

  /**
   * @return true if the user asked to cancel the process
   */
  boolean isCancelled();

  /**
   * Asks the process to stop; it checks {@link #isCancelled()} and ends when it can.
   */
  void cancel();
}
