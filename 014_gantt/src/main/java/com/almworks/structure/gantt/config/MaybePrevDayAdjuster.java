package com.almworks.structure.gantt.config;

import java.time.temporal.Temporal;
import java.time.temporal.TemporalAdjuster;

/**
 * Moves the temporal to the start of its day; if it already is at the day start,
 * moves it to the start of the previous day.
 */
@SuppressWarnings("unused")
class MaybePrevDayAdjuster implements TemporalAdjuster {
  @Override
  public Temporal adjustInto(Temporal temporal) {
    // Used to detect whether the input already sits at its day start.
    Temporal day = temporal.with(Trimmer.DAY_START.getAdjuster());

    // Exactly at midnight goes back a whole day, so 00:00 on day 5 gives 00:00 on day 4, while
    // 10:00 on day 5 gives 00:00 on day 5.
    if (temporal.equals(day)) {
      return temporal.with(Trimmer.PREV_DAY_START.getAdjuster());
    }

    return day;
  }
}
