package com.almworks.structure.gantt.services;

import com.almworks.integers.LongObjMap;
import com.almworks.structure.gantt.GanttBar;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns one visible bar of a chart into a value; the chart's other visible bars (by row) are at
 * hand. A null value leaves the row out of the result.
 */
@FunctionalInterface
public interface GanttBarMapperCallback<T> {
  /**
   * A null leaves the row out, so the mapped result can hold fewer rows than the chart shows.
   */
  @Nullable
  T apply(@NotNull GanttBar bar, @NotNull LongObjMap<GanttBar> allBars);
}
