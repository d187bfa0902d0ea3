package com.almworks.structure.gantt.precision;

import com.atlassian.annotations.PublicApi;

import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAdjuster;

/**
 * Custom adjuster {@link TemporalAdjuster} which can adjust timestamp by start or finish to needed precision
 * (truncate to day, hour or minute resolution).
 *
 * <ul>
 *   <li>if adjuster created with start flag {@code myStart}, then it truncates start date to required precision (DAY, HOUR or MINUTE)</li>
 *   <li>if adjuster created with finish flag {@code !myStart}, then</li>
 *   <li>if date has zero value by fields that are below needed precision, nothing changes (it means start==finish)</li>
 *   <li>else it truncates date to required precision and then adds 1 day, 1 hour or 1 minute.
 *
 *   E.g. let's consider:
 *   <pre>{@code
 *     Temporal date = "2018-01-01T10:01:30.004";
 *     Precision precision = MINUTE; //Need result with minute granularity
 *     PrecisionAdjuster startAdjuster = new PrecisionAdjuster(precision, true);
 *     Temporal adjustedStart = startAdjuster.adjustInto(date); // "2018-01-01T10:01:00.000"
 *     PrecisionAdjuster finishAdjuster = new PrecisionAdjuster(precision, false);
 *     Temporal adjustedFinish = finishAdjuster.adjustInto(date); // "2018-01-01T10:02:00.000"
 *
 *     Temporal date = "2018-01-01T10:00:00.000";
 *     Precision precision = MINUTE; //Need result with minute granularity
 *     PrecisionAdjuster startAdjuster = new PrecisionAdjuster(precision, true);
 *     Temporal adjustedStart = startAdjuster.adjustInto(date); // "2018-01-01T10:00:00.000"
 *     PrecisionAdjuster finishAdjuster = new PrecisionAdjuster(precision, false);
 *     Temporal adjustedFinish = finishAdjuster.adjustInto(date); // "2018-01-01T10:00:00.000"
 *
 *     Temporal date = "2018-01-01T10:00:00.000";
 *     Precision precision = DAY; //Need result with day granularity
 *     PrecisionAdjuster startAdjuster = new PrecisionAdjuster(precision, true);
 *     Temporal adjustedStart = startAdjuster.adjustInto(date); // "2018-01-01T00:00:00.000"
 *     PrecisionAdjuster finishAdjuster = new PrecisionAdjuster(precision, false);
 *     Temporal adjustedFinish = finishAdjuster.adjustInto(date); // "2018-01-02T00:00:00.000"
 *
 *   }</pre>
 * </li>
 * </ul>
 */
@PublicApi
public class PrecisionAdjuster implements TemporalAdjuster {
  private final Precision myPrecision;
  private final boolean myStart;

  /**
   * @param precision defines needed precision
   * @param start set 'true' if this adjuster will adjust start date. Otherwise, set 'false' for finish date.
   *              Note: this is important for date which has minimal value in 'precision'. In this case right adjustment
   *              depends on is it start or finish date (see documentation for PrecisionAdjuster class)
   */
  public PrecisionAdjuster(Precision precision, boolean start) {
    myPrecision = precision;
    myStart = start;
  }

  @Override
  public Temporal adjustInto(Temporal temporal) {
    Temporal start = adjustStart(temporal);
    return myStart ? start : adjustFinish(temporal, start);
  }

  public Precision getPrecision() {
    return myPrecision;
  }

  @Override
  public String toString() {
    return "PrecisionAdjuster{" +
      "myPrecision=" + myPrecision +
      ", myStart=" + myStart +
      '}';
  }

  /**
   * Truncation keeps the date and zeroes only fields below the precision; for DAY the whole time
   * of day is cleared.
   */
  private Temporal adjustStart(Temporal temporal) {
    switch (myPrecision) {
      case DAY:
        //clear time of day
        return temporal.with(ChronoField.MILLI_OF_DAY, 0L);
      case HOUR:
        //clear seconds, minutes, milliseconds
        return temporal.with(ChronoField.SECOND_OF_MINUTE, 0L).with(ChronoField.MINUTE_OF_HOUR, 0L).with(ChronoField.MILLI_OF_SECOND, 0L);
      case MINUTE:
        //clear seconds, milliseconds
        return temporal.with(ChronoField.SECOND_OF_MINUTE, 0L).with(ChronoField.MILLI_OF_SECOND, 0L);
      default:
        throw new IllegalArgumentException("Unsupported precision: " + myPrecision);
    }
  }

  /**
   * A finish already on a precision boundary stays put; otherwise it rounds up one unit, e.g.
   * 10:01:30 at MINUTE becomes 10:02.
   */
  private Temporal adjustFinish(Temporal notAdjusted, Temporal adjustedStart) {
    // Equality means no sub-precision fields were set, so rounding up would wrongly stretch an
    // exact finish by a whole unit.
    if (notAdjusted.equals(adjustedStart)) {
      return notAdjusted;
    }
    switch (myPrecision) {
      case DAY:
        //add 1 day
        return adjustedStart.plus(1, ChronoUnit.DAYS);
      case HOUR:
        //add 1 hour
        return adjustedStart.plus(1, ChronoUnit.HOURS);
      case MINUTE:
        //add 1 minute
        return adjustedStart.plus(1, ChronoUnit.MINUTES);
      default:
        throw new IllegalArgumentException("Unsupported precision: " + myPrecision);
    }
  }

}
