package com.almworks.jira.structure.api.aggregate.progress;

import org.jetbrains.annotations.Nullable;

/**
 * The value of a progress aggregate.
 */
public interface ProgressResult {
  /** @return progress as a fraction from 0 (nothing done) to 1 (done), or null if there is no progress data */
  @Nullable
  Double getProgress();
}
