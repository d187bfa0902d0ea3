/*
 * Merges ranges keyed by Long values by giving the base merger a start-time ordering and a factory
 * that emits WeighedTimestampRange pieces.
 */
package com.almworks.structure.gantt.calendar.weighed;

import java.util.Comparator;

public class TimestampRangeMerger extends WeighedRangeMerger<Long> {
  private static final Comparator<WeighedRange<Long>> RANGE_COMPARATOR = Comparator.comparing(WeighedRange::getStart);

  public TimestampRangeMerger() {
    super(RANGE_COMPARATOR, WeighedTimestampRange::new);
  }
}
