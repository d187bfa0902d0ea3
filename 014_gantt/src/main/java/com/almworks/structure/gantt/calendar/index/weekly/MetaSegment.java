/*
 * Holds a span from myFrom to myUntil in epoch millis over which one weekly day schedule applies,
 * and measures working time inside single days in the zone myZoneId. Subclasses supply the
 * schedule for each day of week through getDaySchedule. durationFromDayStart and
 * durationToDayFinish count the working millis before or after an instant on its own day, and
 * scheduleDay turns a remaining amount of work into a clock time on a given date. The day index
 * used throughout is the DayOfWeek ordinal, so Monday is 0 and Sunday is 6.
 */
package com.almworks.structure.gantt.calendar.index.weekly;

import com.almworks.structure.gantt.calendar.DaySchedule;
import com.almworks.structure.gantt.calendar.TimeRange;
import com.almworks.structure.gantt.calendar.index.AvailabilityIndex;
import com.almworks.structure.gantt.calendar.index.TaskEdge;
import com.almworks.structure.gantt.graph.Direction;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Iterator;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

/**
 * Common base class for a meta segment that represents entry with equal schedule for week
 */
abstract class MetaSegment {
  final long myFrom;

  final long myUntil;

  final long myCumulativeDuration;

  final ZoneId myZoneId;

  MetaSegment(long from, long until, long cumulativeDuration, @NotNull ZoneId zoneId) {
    myFrom = from;
    myUntil = until;
    myCumulativeDuration = cumulativeDuration;
    myZoneId = zoneId;
  }

  protected abstract DaySchedule<TimeRange> getDaySchedule(int dow);

  protected abstract long getEntryDuration();

  protected abstract ZonedDateTime scheduleFromStart(long scheduleWork, TaskEdge edge, AvailabilityIndex availabilityIndex);

  protected abstract long durationBetween(long left, long right);

  /**
   * Sums the working time of the day's ranges that lie before the instant, clipping the range that
   * contains it. For example, with ranges 9:00–12:00 and 13:00–17:00 and an instant of 14:00, it
   * adds 3h and then 1h, giving 4h in millis.
   */
  long durationFromDayStart(ZonedDateTime zonedDateTime) {
    int dow = zonedDateTime.getDayOfWeek().ordinal();

    DaySchedule<TimeRange> schedule = getDaySchedule(dow);
    long result = 0;

    Iterator<TimeRange> it = schedule.iterator(Direction.FORWARD);
    while (it.hasNext()) {
      TimeRange range = it.next();
      if (range.isFullDay()) {
        // early break for full day schedule
        return Duration.between(zonedDateTime.with(LocalTime.MIN), zonedDateTime).toMillis();
      }

      ZonedDateTime start = zonedDateTime.with(range.getStart());
      ZonedDateTime finish = zonedDateTime.with(range.getFinish());
      if (start.isBefore(zonedDateTime)) {
        if (finish.isAfter(zonedDateTime)) finish = zonedDateTime;
        result += Duration.between(start, finish).toMillis();
      } else {
        // early break, because ranges are sorted
        break;
      }
    }
    return result;
  }

  /**
   * Mirror of durationFromDayStart that walks ranges from the last one backwards and sums working
   * time after the instant. With the same ranges and 14:00, it adds 3h from 13:00–17:00 clipped to
   * 14:00, then stops at 9:00–12:00, giving 3h.
   */
  long durationToDayFinish(ZonedDateTime zonedDateTime) {
    int dow = zonedDateTime.getDayOfWeek().ordinal();

    DaySchedule<TimeRange> schedule = getDaySchedule(dow);
    long result = 0;

    Iterator<TimeRange> it = schedule.iterator(Direction.BACKWARD);
    while (it.hasNext()) {
      TimeRange range = it.next();
      if (range.isFullDay()) {
        // early break for full day schedule
        return Duration.between(zonedDateTime, zonedDateTime.with(LocalTime.MIN).plusDays(1)).toMillis();
      }

      ZonedDateTime start = zonedDateTime.with(range.getStart());
      ZonedDateTime finish = zonedDateTime.with(range.getFinish());
      if (finish.isAfter(zonedDateTime)) {
        if (start.isBefore(zonedDateTime)) start = zonedDateTime;
        result += Duration.between(start, finish).toMillis();
      } else {
        // early break, because ranges are sorted
        break;
      }
    }
    return result;
  }

  /**
   * When schedule is found we can estimate exact time from duration
   */
  ZonedDateTime scheduleDay(final LocalDate date, int dow, long duration, TaskEdge taskEdge) {
    // Spends the duration range by range in order, and adds the remainder to the start of the
    // first range that IndexUtils.isEnough accepts. For example, with 9:00–12:00 and 13:00–17:00
    // and 5h, the first range uses 3h; if the second range accepts the remaining 2h, the result is
    // 15:00. If no range accepts, the work does not fit the day and an exception is thrown.
    DaySchedule<TimeRange> daySchedule = getDaySchedule(dow);
    long durationToSchedule = duration;
    for (TimeRange timeRange : daySchedule.getRanges()) {
      long rangeDuration = IndexUtils.getDuration(date, timeRange, myZoneId);
      if (IndexUtils.isEnough(taskEdge, rangeDuration, durationToSchedule)) {
        LocalTime start = timeRange.getStart();
        return ZonedDateTime.of(date, start, myZoneId).plus(durationToSchedule, ChronoUnit.MILLIS);
      }
      durationToSchedule -= rangeDuration;
    }
    throw new IllegalStateException("Duration " + duration + " should fit into the day: " + DayOfWeek.of(dow + 1));
  }

  public long getUntil() {
    return myUntil;
  }

  public long getFrom() {
    return myFrom;
  }
  
  public long getCumulativeDuration() {
    return myCumulativeDuration;
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this, ToStringStyle.SIMPLE_STYLE)
      .append("myFrom", Instant.ofEpochMilli(myFrom))
      .append("myUntil", Instant.ofEpochMilli(myUntil))
      .toString();
  }
}
