package com.almworks.jira.structure.forest.gfs.manual;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Pairs a list of changes with a list of changes meant to reverse them, holding both lists as
 * given without copying.
 */
public class AdjustmentEffects {
  @NotNull
  private final List<AdjustmentChange> myChanges;
  @NotNull
  private final List<AdjustmentChange> myInverse;

  public AdjustmentEffects(@NotNull List<AdjustmentChange> changes, @NotNull List<AdjustmentChange> inverse) {
    myChanges = changes;
    myInverse = inverse;
  }

  @NotNull
  public List<AdjustmentChange> getChanges() {
    return myChanges;
  }

  @NotNull
  public List<AdjustmentChange> getInverse() {
    return myInverse;
  }
}
