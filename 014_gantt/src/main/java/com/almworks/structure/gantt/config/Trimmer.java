package com.almworks.structure.gantt.config;

import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjuster;

/**
 * Ways of trimming a date-time to a day boundary, for fields that hold dates only.
 */
public enum Trimmer {
  /** The start of the same day. */
  DAY_START(temporal -> temporal.with(ChronoField.NANO_OF_DAY, 0)),
  /** The start of the previous day. */
  PREV_DAY_START(temporal -> temporal.minus(1, ChronoUnit.DAYS).with(ChronoField.NANO_OF_DAY, 0)),
  /** Unchanged when already at a day start, else the start of the next day. */
  MAYBE_NEXT_DAY_START(temporal -> temporal.getLong(ChronoField.NANO_OF_DAY) == 0 ? temporal : temporal.with(new NextDayAdjuster()));

  /**
   * Applied through Temporal.with, so the temporal needs a time of day; a date alone throws
   * UnsupportedTemporalTypeException.
   */
  private final TemporalAdjuster myAdjuster;

  Trimmer(TemporalAdjuster adjuster) {
    myAdjuster = adjuster;
  }

  /**
   * Example: 10:30 gives 00:00 the same day for DAY_START and 00:00 the day before for
   * PREV_DAY_START.
   */
  public TemporalAdjuster getAdjuster() {
    return myAdjuster;
  }
}
