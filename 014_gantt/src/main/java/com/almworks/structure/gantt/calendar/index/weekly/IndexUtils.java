package com.almworks.structure.gantt.calendar.index.weekly;

import com.almworks.structure.gantt.calendar.DaySchedule;
import com.almworks.structure.gantt.calendar.TimeRange;
import com.almworks.structure.gantt.calendar.index.TaskEdge;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

import org.jetbrains.annotations.NotNull;

/**
 * Sums of working time over the days of a weekly schedule. Day durations are given per day of the
 * week, by DayOfWeek ordinal (0 is Monday).
 */
class IndexUtils {
  private static final double EPSILON = 1e-9;

  private IndexUtils() {
  }

  /**
   * Wraps Sunday (6) to Monday (0).
   */
  static int incMod7(int dow) {
    return (dow + 1) % 7;
  }

  static boolean areDoublesEqual(double a, double b) {
    // An absolute tolerance, so it suits values near 1.0, such as capacities.
    return Math.abs(a - b) < EPSILON;
  }

  /**
   * Whether a range with {@code available} work holds the {@code needed} work: a finish may end
   * exactly at the end of the range, a start that would fall on that end goes to the next range.
   */
  static boolean isEnough(TaskEdge edge, long available, long needed) {
    // With 2h left in a range and 2h needed, a FINISH fits in this range while a START goes to the
    // next one.
    return edge == TaskEdge.FINISH ? available >= needed : available > needed;
  }

  /** The working time of a day by its wall-clock ranges, in milliseconds. */
  static long getDayPlainDuration(@NotNull DaySchedule<TimeRange> schedule) {
    long result = 0;
    for (TimeRange range : schedule.getRanges()) {
      // Wall-clock durations only: an 8h range counts 8h even on a day with a clock change inside
      // it.
      result += range.getDuration().toMillis();
    }
    return result;
  }

  /** The working time of a range on a date in a zone, in milliseconds (a day with a clock change differs). */
  static long getDuration(@NotNull LocalDate date, @NotNull TimeRange range, @NotNull ZoneId zone) {
    ZonedDateTime start = ZonedDateTime.of(date, range.getStart(), zone);
    LocalDate finishDate = range.getFinish().equals(LocalTime.MIDNIGHT) ? date.plusDays(1) : date;
    ZonedDateTime finish = ZonedDateTime.of(finishDate, range.getFinish(), zone);
    return ChronoUnit.MILLIS.between(start, finish);
  }

  static long getDayZoneAwareDuration(@NotNull LocalDate date, @NotNull DaySchedule<TimeRange> schedule, @NotNull ZoneId zone) {
    long result = 0;
    for (TimeRange range : schedule.getRanges()) {
      result += getDuration(date, range, zone);
    }
    return result;
  }

  /** The sum of the day durations of the days from {@code from} to {@code to}, both included; 0 if {@code to} is before {@code from}. */
  static long getDurationBetweenDays(@NotNull long[] dayDurations, @NotNull LocalDate from, @NotNull LocalDate to) {
    if (to.isBefore(from)) return 0;
    // Both ends count: Monday to the Wednesday of the next week is 10 days, a whole week plus
    // Monday, Tuesday and Wednesday.
    long days = ChronoUnit.DAYS.between(from, to) + 1;
    long week = 0;
    for (long d : dayDurations) week += d;
    long result = (days / 7) * week;
    int dow = from.getDayOfWeek().ordinal();
    for (long i = 0; i < days % 7; i++) {
      result += dayDurations[dow];
      dow = incMod7(dow);
    }
    return result;
  }
}
