package com.almworks.structure.gantt.assembly;

import com.almworks.integers.LongSet;
import com.almworks.structure.gantt.BarType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dummy implementation returning null.
 */
public class JqlBarTypeResolver implements BarTypeResolver {
  @Override
  public void warmUp(@NotNull LongSet issueIds) { }

  /**
   * Every row resolves to no bar type, and warmUp does nothing, so no issue ids are preloaded.
   */
  @Override
  @Nullable
  public BarType getType(long rowId) {
    return null;
  }
}
