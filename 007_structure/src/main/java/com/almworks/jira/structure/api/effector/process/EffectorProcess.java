package com.almworks.jira.structure.api.effector.process;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A run of effectors: first the effects are calculated (the preview), then, when confirmed,
 * applied; it can be stopped, resumed and undone.
 */
public interface EffectorProcess {
  long getId();

  /**
   * @return the id of the process handle that reports progress
   */
  long getProcessHandleId();

  /**
   * Null when there is no preview to show.
   */
  @Nullable
  EffectorPreview getEffectorPreview();

  @NotNull
  Status getStatus();

  @Nullable
  String getUserKey();

  @Nullable
  Long getStartTime();

  @Nullable
  Long getFinishTime();

  /**
   * @return for an undo process, the process it reverts
   */
  @Nullable
  Long getRevertedProcessId();

  /**
   * @return true if the user has seen the finished process
   */
  boolean isAcknowledged();

  @NotNull
  Map<String, Object> getParameters();

  /**
   * The values up to CALCULATED concern calculating the preview; QUEUED and those after it concern
   * applying it.
   */
  enum Status {
    PENDING,
    CALCULATING,
    CALCULATION_FAILED,
    CALCULATION_STOPPED,
    CALCULATED,
    QUEUED,
    IN_PROGRESS,
    APPLY_STOPPED,
    APPLY_INTERRUPTED,
    COMPLETED,
    COMPLETED_WITH_ERRORS
  }
}
