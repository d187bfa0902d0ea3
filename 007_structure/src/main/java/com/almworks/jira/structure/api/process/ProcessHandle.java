package com.almworks.jira.structure.api.process;

import com.almworks.jira.structure.api.util.I18nText;

import org.jetbrains.annotations.Nullable;

/**
 * <p>Represents a managed process which can be reported on and controlled by the user.</p>
 */
public interface ProcessHandle extends ProcessInfo, ProcessFeedback, ProcessUIController {
  /**
   * Returns the ID of this process handle.
   * @return ID of this process
   */
  long getId();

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
   * Reports the activity and progress; a null argument leaves that part as it was.
   */
  void setProgress(@Nullable I18nText activity, @Nullable Integer percentComplete);

  /**
   * @return true if the user asked to cancel the process
   */
  boolean isCancelled();

  /**
   * Asks the process to stop; it checks {@link #isCancelled()} and ends when it can.
   */
  void cancel();
}
