package com.almworks.structure.gantt.resources;

import com.almworks.integers.LongList;
import com.almworks.structure.gantt.assembly.GanttAssembly;
import com.atlassian.annotations.PublicSpi;

import org.jetbrains.annotations.NotNull;

/**
 * A functional interface for unparameterized filtering of rows before assigning the assignments
 */
@FunctionalInterface
@PublicSpi
public interface RowFilter {
  /**
   * Returns the rows kept, in input order for the filters shown here; rows are never added.
   */
  @NotNull
  LongList filter(@NotNull LongList rows, @NotNull GanttAssembly assembly);
}
