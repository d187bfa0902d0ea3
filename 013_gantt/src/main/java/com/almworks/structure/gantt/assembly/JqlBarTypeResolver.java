/*
 * Bar type resolver that does no work: warm-up ignores the given issue ids, and every row resolves
 * to null.
 */
package com.almworks.structure.gantt.assembly;

import com.almworks.integers.LongSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dummy implementation returning null.
 */
public class JqlBarTypeResolver implements BarTypeResolver {
  @Override
  public void warmUp(@NotNull LongSet issueIds) { }

  @Override
  @Nullable
  public BarTypeResolution resolveType(long rowId) {
    return null;
  }
}
