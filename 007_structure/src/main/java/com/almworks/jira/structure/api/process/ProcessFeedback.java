package com.almworks.jira.structure.api.process;

import org.jetbrains.annotations.NotNull;

/**
 * <p>A process reports its status and progress to the processHandle instance</p>
 */
public interface ProcessFeedback {
  /**
   * Replaces the whole reported status with the given non-null object; the status is not merged
   * with an earlier one.
   */
  void setStatus(@NotNull ProcessStatus status);
}
