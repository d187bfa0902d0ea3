/*
 * Weighed span of zoned date-times. It can be built directly, from a time-of-day range placed on a
 * date in a zone, or from a Long-keyed range whose bounds are read as epoch milliseconds in a
 * zone. Equality, hashing and text output match the base class, using start, finish and weight.
 */
package com.almworks.structure.gantt.calendar.weighed;

import com.almworks.structure.gantt.calendar.TimeRange;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.jetbrains.annotations.NotNull;

public class WeighedTimeRange extends WeighedRange<ZonedDateTime> {

  public WeighedTimeRange(@NotNull ZonedDateTime start, @NotNull ZonedDateTime finish, int weight) {
    super(start, finish, weight);
  }

  public WeighedTimeRange(TimeRange timeRange, LocalDate date, ZoneId zone, int weight) {
    // ZonedDateTime.of moves a local time that falls in a zone's daylight-saving gap forward by
    // the length of the gap, so the start may differ from the range's nominal time.
    this(ZonedDateTime.of(date, timeRange.getStart(), zone), finish(date, timeRange, zone), weight);
  }

  @Override
  @NotNull
  public Duration getDuration() {
    // Duration.between on zoned date-times measures elapsed time, so a range spanning a
    // daylight-saving change differs from its wall-clock length.
    return Duration.between(myStart, myFinish);
  }

  @Override
  public boolean isAfter(ZonedDateTime dateTime) {
    // The comparison is strict. A range starting exactly at the given point returns false, so the
    // merger emits no zero-length piece there.
    return myStart.isAfter(dateTime);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    WeighedTimeRange that = (WeighedTimeRange) o;

    if (myWeight != that.myWeight) return false;
    if (!myStart.equals(that.myStart)) return false;
    return myFinish.equals(that.myFinish);

  }

  @Override
  public int hashCode() {
    int result = myStart.hashCode();
    result = 31 * result + myFinish.hashCode();
    result = 31 * result + myWeight;
    return result;
  }

  @Override
  public String toString() {
    return "{" +
        myStart +
        " - " + myFinish +
        ", " + myWeight +
        '}';
  }

  @NotNull
  private static ZonedDateTime finish(LocalDate date, TimeRange timeRange, ZoneId zone) {
    // A full-day range on date D ends at its finish time on D plus one day; any other range ends
    // on D itself.
    return ZonedDateTime.of(timeRange.isFullDay() ? date.plusDays(1) : date, timeRange.getFinish(), zone);
  }

  public static WeighedTimeRange of(WeighedRange<Long> range, ZoneId zone) {
    // Converts a merged timestamp range back into zoned date-times, keeping its weight.
    return new WeighedTimeRange(toDate(range.myStart, zone), toDate(range.myFinish, zone), range.getWeight());
  }

  @NotNull
  private static ZonedDateTime toDate(long timestamp, ZoneId zone) {
    // The timestamp is read as milliseconds since the epoch and shown in the given zone.
    return ZonedDateTime.ofInstant(Instant.ofEpochMilli(timestamp), zone);
  }
}
