/*
 * Merges zoned date-time ranges by giving the base merger a start-time ordering and a factory that
 * emits WeighedTimeRange pieces.
 */
package com.almworks.structure.gantt.calendar.weighed;

import java.time.ZonedDateTime;
import java.util.Comparator;

public class DateTimeRangeMerger extends WeighedRangeMerger<ZonedDateTime> {
  private static final Comparator<WeighedRange<ZonedDateTime>> RANGE_COMPARATOR = Comparator.comparing(WeighedRange::getStart);

  DateTimeRangeMerger() {
    super(RANGE_COMPARATOR, WeighedTimeRange::new);
  }
}
