package com.almworks.jira.structure.statistics.perf;

import com.almworks.integers.IntList;
import org.jetbrains.annotations.Nullable;

/**
 * An event that a {@link UniversalPerformanceTracker} counts. Each counted amount is kept in the bin of the event's
 * bins that holds it (see {@link com.almworks.jira.structure.statistics.BinUtil}); no bins means one bin.
 */
public interface PerformanceEvent {
  /**
   * Events are map keys in the tracker and its snapshots, so equal events share one set of bins.
   */
  String name();

  @Nullable
  IntList getBins();
}
