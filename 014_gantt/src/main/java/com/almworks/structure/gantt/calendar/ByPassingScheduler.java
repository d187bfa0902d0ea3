package com.almworks.structure.gantt.calendar;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.jetbrains.annotations.NotNull;

/**
 * Plain time, no calendar: every moment is working time, an estimate is spent as elapsed time and
 * nothing is adjusted.
 */
public class ByPassingScheduler implements CalendarScheduler {
  private final ZoneId myZone;

  public ByPassingScheduler(@NotNull ZoneId zone) {
    myZone = zone;
  }

  @NotNull
  @Override
  public Duration diff(long timestamp1, long timestamp2) {
    // Plain elapsed time, e.g. from 1000 to 4600 gives 3.6 seconds. It is negative when the second
    // is earlier.
    return Duration.ofMillis(timestamp2 - timestamp1);
  }

  @Override
  public long adjustStart(long timestamp) {
    return timestamp;
  }

  @Override
  public long adjustStart(@NotNull LocalDateTime dateTime) {
    return toTimestamp(dateTime);
  }

  @Override
  public long adjustFinish(long timestamp) {
    return timestamp;
  }

  @Override
  public long adjustFinish(@NotNull LocalDateTime dateTime) {
    return toTimestamp(dateTime);
  }

  @Override
  public long scheduleFinish(long timestamp, @NotNull Duration estimate) {
    // No calendar, so a start of 0 plus a one-hour estimate finishes at 3600000.
    return timestamp + estimate.toMillis();
  }

  @Override
  public long scheduleFinish(@NotNull LocalDateTime dateTime, @NotNull Duration estimate) {
    return scheduleFinish(toTimestamp(dateTime), estimate);
  }

  @Override
  public long scheduleStartByFinish(long timestamp, @NotNull Duration estimate) {
    return timestamp - estimate.toMillis();
  }

  @Override
  public long scheduleStartByFinish(@NotNull LocalDateTime dateTime, @NotNull Duration estimate) {
    return scheduleStartByFinish(toTimestamp(dateTime), estimate);
  }

  @NotNull
  @Override
  public String getId() {
    // The id holds the zone, e.g. "bypassing.UTC", so schedulers for different zones have
    // different ids.
    return "bypassing." + myZone.getId();
  }

  @NotNull
  @Override
  public ZoneId getZone() {
    return myZone;
  }
}
