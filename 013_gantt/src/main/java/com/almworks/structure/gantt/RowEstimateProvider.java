package com.almworks.structure.gantt;

import java.time.Duration;

/**
 * The estimate of a chart row (the work its bar stands for), as the chart's bars give it.
 */
@FunctionalInterface
public interface RowEstimateProvider {
  /**
   * This gives a Duration, while GanttBar keeps its estimate as a long.
   */
  Duration getEstimate(long rowId);
}
