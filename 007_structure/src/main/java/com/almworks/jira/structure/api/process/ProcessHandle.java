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
   * Reports the activity and progress; a null argument leaves that part as it was.
   */
  void setProgress(@Nullable I18nText activity, @Nullable Integer percentComplete);
}
