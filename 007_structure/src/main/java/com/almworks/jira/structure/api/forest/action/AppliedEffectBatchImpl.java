package com.almworks.jira.structure.api.forest.action;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AppliedEffectBatchImpl implements AppliedEffectBatch {
  private final long myBatchId;
  @NotNull
  private final List<AppliedEffect> myEffects;

  public AppliedEffectBatchImpl(long batchId, @NotNull List<AppliedEffect> effects) {
    myBatchId = batchId;
    // Wrapped, not copied: later changes by the caller to the given list show through this view.
    myEffects = Collections.unmodifiableList(effects);
  }

  public long getBatchId() {
    return myBatchId;
  }

  @NotNull
  public List<AppliedEffect> getEffects() {
    return myEffects;
  }

  @Override
  public String toString() {
    // No separator between id and list, e.g. "batch 7[...]".
    return "batch " + myBatchId + myEffects;
  }
}
