/*
 * Holds an optional payload and optional expectations that travel alongside an adjustment inside a
 * change; both may be null.
 */
package com.almworks.jira.structure.forest.gfs.manual;

import org.jetbrains.annotations.Nullable;

public class AdjustmentTransientData {
  @Nullable public final Object data;
  @Nullable public final Adjustment.Expectations expectations;

  public AdjustmentTransientData(@Nullable Object data, @Nullable Adjustment.Expectations expectations) {
    this.data = data;
    this.expectations = expectations;
  }
}
