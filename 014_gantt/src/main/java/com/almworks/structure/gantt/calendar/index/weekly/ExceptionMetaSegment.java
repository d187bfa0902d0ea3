package com.almworks.structure.gantt.calendar.index.weekly;

import com.almworks.structure.gantt.calendar.DaySchedule;
import com.almworks.structure.gantt.calendar.TimeRange;
import com.almworks.structure.gantt.calendar.index.AvailabilityIndex;
import com.almworks.structure.gantt.calendar.index.TaskEdge;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.jetbrains.annotations.NotNull;

/**
 * A meta segment of one dated day whose schedule differs from the regular week (a calendar exception).
 * Capacity is set by whole days, so it is the same all over the segment.
 */
class ExceptionMetaSegment extends MetaSegment {
  private final LocalDate myDate;
  private final DaySchedule<TimeRange> mySchedule;
  private final long myDayDuration;

  ExceptionMetaSegment(@NotNull LocalDate date, @NotNull DaySchedule<TimeRange> schedule, long from, long until,
    long cumulativeDuration, @NotNull ZoneId zoneId)
  {
    super(from, until, cumulativeDuration, zoneId);
    myDate = date;
    mySchedule = schedule;
    myDayDuration = IndexUtils.getDayZoneAwareDuration(date, schedule, zoneId);
  }

  @Override
  protected DaySchedule<TimeRange> getDaySchedule(int dow) {
    // The day of the week is ignored: the segment covers only its own date.
    return mySchedule;
  }

  @Override
  protected long getEntryDuration() {
    return myDayDuration;
  }

  @Override
  protected ZonedDateTime scheduleFromStart(long scheduleWork, TaskEdge edge, AvailabilityIndex availabilityIndex) {
    // The capacity at the segment's start holds for the whole segment, as capacity changes only at
    // day boundaries.
    double capacity = availabilityIndex.getCapacityAt(myFrom);
    // Zero capacity would divide by zero below, so it fails here.
    if (capacity <= 0d) throw new IllegalStateException("Invalid capacity value: " + capacity);
    // Work becomes working time through capacity: 2h of work at 0.5 needs 4h of the day.
    return scheduleDay(myDate, myDate.getDayOfWeek().ordinal(), Math.round(scheduleWork / capacity), edge);
  }

  @Override
  protected long durationBetween(long left, long right) {
    // Clipped to the segment, so moments outside the date count nothing.
    left = Math.max(left, myFrom);
    right = Math.min(right, myUntil);
    long result = 0;
    for (TimeRange range : mySchedule.getRanges()) {
      long start = ZonedDateTime.of(myDate, range.getStart(), myZoneId).toInstant().toEpochMilli();
      // A range finishing at midnight ends at the start of the next day.
      LocalDate finishDate = range.getFinish().equals(LocalTime.MIDNIGHT) ? myDate.plusDays(1) : myDate;
      long finish = ZonedDateTime.of(finishDate, range.getFinish(), myZoneId).toInstant().toEpochMilli();
      result += Math.max(0, Math.min(finish, right) - Math.max(start, left));
    }
    return result;
  }
}
