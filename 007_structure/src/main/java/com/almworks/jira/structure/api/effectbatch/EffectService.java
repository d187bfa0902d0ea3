package com.almworks.jira.structure.api.effectbatch;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps recent effect batches for undo and redo.
 */
public interface EffectService {
  /**
   * @return the id of the recorded batch
   */
  long recordBatch(@NotNull EffectBatch batch);

  /**
   * @return the batch, or null if it is unknown, expired or recorded by another user
   */
  @Nullable
  EffectBatch loadBatch(long batchId);
}
