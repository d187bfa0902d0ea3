package com.almworks.structure.gantt.config;

import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAdjuster;

/**
 * Moves the temporal to the start of the next day.
 */
@SuppressWarnings("unused")
class NextDayAdjuster implements TemporalAdjuster {
  @Override
  public Temporal adjustInto(Temporal temporal) {
    // Adds a day before trimming, so both 00:00 and 23:59 on day 5 become 00:00 on day 6.
    return temporal.plus(1, ChronoUnit.DAYS).with(Trimmer.DAY_START.getAdjuster());
  }
}
