/*
 * Implements a meta segment whose seven day schedules repeat every week, with the working millis
 * of each day held in myDayDurations. durationBetween counts working time between two instants by
 * summing whole days and trimming the partial first and last days with the base class helpers.
 * scheduleFromStart goes the other way. It spends work across the availability capacity timeline
 * starting at myFrom, jumps over whole weeks, then walks day by day and lets scheduleDay find the
 * clock time.
 */
package com.almworks.structure.gantt.calendar.index.weekly;

import com.almworks.structure.gantt.calendar.DaySchedule;
import com.almworks.structure.gantt.calendar.TimeRange;
import com.almworks.structure.gantt.calendar.index.AvailabilityIndex;
import com.almworks.structure.gantt.calendar.index.TaskEdge;
import com.google.common.base.Preconditions;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

class WeekMetaSegment extends MetaSegment {
  /**
   * Indexed by DayOfWeek ordinal, with Monday as 0; getDaySchedule reads it with dow from 0 to 6.
   */
  final List<DaySchedule<TimeRange>> mySchedules;

  final long myWeekDuration;

  /**
   * Working millis for each day, indexed like mySchedules; myWeekDuration is their sum, so five 8h
   * days give 40h.
   */
  final long[] myDayDurations;

  @Override
  protected long getEntryDuration() {
    return myWeekDuration;
  }

  WeekMetaSegment(List<DaySchedule<TimeRange>> schedules, long[] dayDurations, long from, long until, long cumulativeDuration, ZoneId zoneId) {
      super(from, until, cumulativeDuration, zoneId);
      mySchedules = schedules;
      myWeekDuration = Arrays.stream(dayDurations).sum();
      myDayDurations = dayDurations;
  }

  @Override
  protected DaySchedule<TimeRange> getDaySchedule(int dow) {
    return mySchedules.get(dow);
  }

  /**
   * @return the earliest date to schedule scheduleWork on.
   */
  @Override
  protected ZonedDateTime scheduleFromStart(long scheduleWork, TaskEdge edge, AvailabilityIndex availabilityIndex) {
    NavigableMap<Long, Double> capacityTimeline = availabilityIndex.getCapacityTimeline();
    Preconditions.checkArgument(!capacityTimeline.isEmpty(), "Unable to schedule with empty availability settings!");

    LocalDate fromDate = getLocalDate(myFrom);
    long from = myFrom;
    // Each capacity entry scales the work available from the current position up to its key,
    // capped at myUntil. While that is not enough, the remaining work shrinks and the position
    // moves to the key. An entry keyed Long.MAX_VALUE skips this check and is used to finish.
    for (Map.Entry<Long, Double> entry : capacityTimeline.tailMap(from, true).entrySet()) {
      if (entry.getKey() != Long.MAX_VALUE) {
        long availabilityEntryWork = Math.round(
          durationBetween(from, Math.min(entry.getKey(), myUntil))
            * entry.getValue());
        if (!IndexUtils.isEnough(edge, availabilityEntryWork, scheduleWork)) {
          scheduleWork -= availabilityEntryWork;
          from = entry.getKey();
          fromDate = getLocalDate(entry.getKey());
          continue;
        }
      }
      // We've reached the end of timeline or an entry with enough work
      double capacity = entry.getValue();
      if (capacity <= 0d) throw new IllegalStateException("Invalid capacity value: " + capacity);

      // round to works by availability (resolution is millis)
      double workPerWeek = getEntryDuration() * capacity;
      // Example: a 40h week at capacity 0.5 gives 20h per week, so 50h of work is 2 whole weeks
      // with 10h left.
      long wholeWeeks = Math.round(Math.floor(scheduleWork / workPerWeek));
      double workToSchedule = scheduleWork - (wholeWeeks * workPerWeek);

      // For a finish edge, work that fills whole weeks exactly is moved back by one week. The day
      // walk then ends inside the last working week instead of at the start of the next one.
      if (edge.equals(TaskEdge.FINISH) && IndexUtils.areDoublesEqual(workToSchedule, 0.0) && wholeWeeks > 0) {
        wholeWeeks -= 1;
        workToSchedule += workPerWeek;
      }

      long workToScheduleRounded = Math.round(workToSchedule);
      // Whole weeks converted to calendar days, which is 7 per week.
      long days = (ChronoUnit.WEEKS.getDuration().toMillis() * wholeWeeks) / ChronoUnit.DAYS.getDuration().toMillis();
      LocalDate resultDate = fromDate.plus(days, ChronoUnit.DAYS);
      int dow = resultDate.getDayOfWeek().ordinal();
      // We need to check all days for particular availability timeline entry
      for (int i = 0; i < 7; i++) {
        // Daily work is scaled by capacity. The remainder passed to scheduleDay is divided back by
        // capacity because day ranges are measured in wall-clock millis. dow advances together
        // with i, so it always matches resultDate.plusDays(i).
        long workPerDay = Math.round(myDayDurations[dow] * capacity);
        if (IndexUtils.isEnough(edge, workPerDay, workToScheduleRounded))
          return scheduleDay(resultDate.plusDays(i), dow, Math.round(workToScheduleRounded / capacity), edge);

        workToScheduleRounded -= workPerDay;
        dow = IndexUtils.incMod7(dow);
      }
    }
    throw new IllegalStateException("Invalid scheduler state. Failed to schedule " + scheduleWork + " with " + this + ". ");
  }

  @Override
  protected long durationBetween(long left, long right) {
    long resultDiff = 0;

    // Returns 0 for an empty or reversed interval and for one lying wholly outside this segment.
    if (!(right > left && right > myFrom && left < myUntil)) return resultDiff;

    // truncate given interval
    left = Math.max(left, myFrom);
    right = Math.min(right, myUntil);

    ZonedDateTime leftZonedDateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(left), myZoneId);
    ZonedDateTime rightZonedDateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(right), myZoneId);
    LocalDate leftDateTime = leftZonedDateTime.toLocalDate();
    LocalDate rightDateTime = rightZonedDateTime.toLocalDate();

    boolean endsOnDayFinish = rightZonedDateTime.toLocalTime().equals(LocalTime.MIN);
    if (endsOnDayFinish) {
      // last day counts as full, but if the right edge is exactly at midnight we must clear that last day
      rightDateTime = rightDateTime.minusDays(1);
    }
    // Example with 9:00–17:00 days: Monday 10:00 to Tuesday 15:00 counts both days as 16h, minus
    // 1h before 10:00 and 2h after 15:00, giving 13h.
    resultDiff += IndexUtils.getDurationBetweenDays(myDayDurations, leftDateTime, rightDateTime);
    resultDiff -= durationFromDayStart(leftZonedDateTime);
    if (!endsOnDayFinish) {
      resultDiff -= durationToDayFinish(rightZonedDateTime);
    }
    return resultDiff;
  }

  private LocalDate getLocalDate(long from) {
    return ZonedDateTime.ofInstant(Instant.ofEpochMilli(from), myZoneId).toLocalDate();
  }
}
