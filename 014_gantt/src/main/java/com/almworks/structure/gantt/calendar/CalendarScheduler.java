package com.almworks.structure.gantt.calendar;

import com.almworks.structure.gantt.calendar.index.CalendarTimelineIndex;
import com.almworks.structure.gantt.calendar.index.IndexedWorkCalendarScheduler;
import com.almworks.structure.gantt.calendar.index.TimelineIndexProvider;
import com.almworks.structure.gantt.precision.PrecisionManager;
import com.almworks.structure.gantt.resources.ResourceAvailability;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.function.LongUnaryOperator;

import org.jetbrains.annotations.NotNull;

/**
 * Places task edges in time: a start moved to where work can begin, a finish after an estimate is spent,
 * a start that lets an estimate end by a finish. Timestamps are epoch milliseconds; local date-times are
 * taken in the scheduler's zone.
 */
public interface CalendarScheduler extends DurationMeasurer {
  long adjustStart(long timestamp);

  long adjustStart(@NotNull LocalDateTime dateTime);

  long adjustFinish(long timestamp);

  long adjustFinish(@NotNull LocalDateTime dateTime);

  long scheduleFinish(long timestamp, @NotNull Duration estimate);

  long scheduleFinish(@NotNull LocalDateTime dateTime, @NotNull Duration estimate);

  long scheduleStartByFinish(long timestamp, @NotNull Duration estimate);

  long scheduleStartByFinish(@NotNull LocalDateTime dateTime, @NotNull Duration estimate);

  @NotNull
  String getId();

  @NotNull
  ZoneId getZone();

  /** The unit that scheduled dates are rounded to. */
  @NotNull
  default ChronoUnit getPrecisionUnit() {
    // MILLIS by default, so plusPrecision moves a timestamp of 1000 to 1001 before adjusting.
    return ChronoUnit.MILLIS;
  }

  default long toTimestamp(@NotNull LocalDateTime dateTime) {
    // A local time that falls in a forward offset gap is moved later by the gap's length, as
    // java.time resolves it.
    return dateTime.atZone(getZone()).toInstant().toEpochMilli();
  }

  /** One precision unit later, then adjusted. */
  default long plusPrecision(long timestamp, @NotNull LongUnaryOperator adjuster) {
    // Added in the zone, so a DAY unit follows the wall clock across offset changes rather than
    // adding a fixed 24 hours.
    return adjuster.applyAsLong(Instant.ofEpochMilli(timestamp).atZone(getZone()).plus(1, getPrecisionUnit()).toInstant().toEpochMilli());
  }

  /** One precision unit earlier, then adjusted. */
  default long minusPrecision(long timestamp, @NotNull LongUnaryOperator adjuster) {
    // Mirror of plusPrecision: subtracted in the zone, then adjusted.
    return adjuster.applyAsLong(Instant.ofEpochMilli(timestamp).atZone(getZone()).minus(1, getPrecisionUnit()).toInstant().toEpochMilli());
  }

  /**
   * A scheduler by a work calendar in a zone, at full availability: it measures and places working time
   * of the calendar, not of a resource.
   */
  @NotNull
  static CalendarScheduler createZonedCalendarScheduler(@NotNull ZoneId zone, @NotNull PrecisionManager precisionManager,
    @NotNull WorkCalendar calendar, @NotNull TimelineIndexProvider timelineIndexProvider, boolean checkWorkingRange)
  {
    // Full availability, so the index gives the calendar's own working time, not a resource's.
    CalendarTimelineIndex index = timelineIndexProvider.getForCalendarAvailabilityAndZone(calendar,
      ResourceAvailability.constAvailability(100), zone, Double.MAX_VALUE);
    return new IndexedWorkCalendarScheduler(index, precisionManager, zone, checkWorkingRange);
  }

  @NotNull
  static CalendarScheduler createZonedCalendarScheduler(@NotNull ZoneId zone, @NotNull PrecisionManager precisionManager,
    @NotNull WorkCalendar calendar, @NotNull TimelineIndexProvider timelineIndexProvider)
  {
    // Without the working range check.
    return createZonedCalendarScheduler(zone, precisionManager, calendar, timelineIndexProvider, false);
  }
}
