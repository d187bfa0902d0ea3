package com.almworks.structure.gantt.scheduling;

import com.almworks.structure.gantt.calendar.CalendarScheduler;
import com.almworks.structure.gantt.calendar.WorkCalendarIteratingException;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * A calendar scheduler that keeps working for dates its calendar index can't reach (the index gives up
 * with a {@link WorkCalendarIteratingException} when it would grow too wide): there time is plain, as
 * with {@link PaleozoicScheduler}.
 */
public class PaleozoicAwareWrapper implements CalendarScheduler {
  private final CalendarScheduler myScheduler;
  private final CalendarScheduler myPaleozoic;

  public PaleozoicAwareWrapper(@NotNull CalendarScheduler scheduler) {
    myScheduler = scheduler;
    // The fallback always runs in UTC, whatever the wrapped scheduler's zone.
    myPaleozoic = new PaleozoicScheduler();
  }

  /**
   * Only WorkCalendarIteratingException falls back; any other exception passes through to the
   * caller.
   */
  private static <T> T orPaleozoic(Supplier<T> scheduled, Supplier<T> plain) {
    try {
      return scheduled.get();
    } catch (WorkCalendarIteratingException e) {
      return plain.get();
    }
  }

  @NotNull
  @Override
  public Duration diff(long timestamp1, long timestamp2) {
    return orPaleozoic(() -> myScheduler.diff(timestamp1, timestamp2), () -> myPaleozoic.diff(timestamp1, timestamp2));
  }

  @Override
  public long adjustStart(long timestamp) {
    // The fallback returns the timestamp as it is, with no alignment to working time.
    return orPaleozoic(() -> myScheduler.adjustStart(timestamp), () -> timestamp);
  }

  @Override
  public long adjustStart(@NotNull LocalDateTime dateTime) {
    return orPaleozoic(() -> myScheduler.adjustStart(dateTime), () -> toTimestamp(dateTime));
  }

  @Override
  public long adjustFinish(long timestamp) {
    return orPaleozoic(() -> myScheduler.adjustFinish(timestamp), () -> timestamp);
  }

  @Override
  public long adjustFinish(@NotNull LocalDateTime dateTime) {
    return orPaleozoic(() -> myScheduler.adjustFinish(dateTime), () -> toTimestamp(dateTime));
  }

  @Override
  public long scheduleFinish(long timestamp, @NotNull Duration estimate) {
    return orPaleozoic(() -> myScheduler.scheduleFinish(timestamp, estimate), () -> myPaleozoic.scheduleFinish(timestamp, estimate));
  }

  @Override
  public long scheduleFinish(@NotNull LocalDateTime dateTime, @NotNull Duration estimate) {
    // The fallback adds elapsed milliseconds, nights included. Example: an 8h estimate finishes
    // 28,800,000 ms after the start.
    return orPaleozoic(() -> myScheduler.scheduleFinish(dateTime, estimate), () -> toTimestamp(dateTime) + estimate.toMillis());
  }

  @Override
  public long scheduleStartByFinish(long timestamp, @NotNull Duration estimate) {
    return orPaleozoic(() -> myScheduler.scheduleStartByFinish(timestamp, estimate),
      () -> myPaleozoic.scheduleStartByFinish(timestamp, estimate));
  }

  @Override
  public long scheduleStartByFinish(@NotNull LocalDateTime dateTime, @NotNull Duration estimate) {
    // The fallback subtracts the estimate's milliseconds from the finish.
    return orPaleozoic(() -> myScheduler.scheduleStartByFinish(dateTime, estimate), () -> toTimestamp(dateTime) - estimate.toMillis());
  }

  @NotNull
  @Override
  public ChronoUnit getPrecisionUnit() {
    // Precision and zone are always reported from the wrapped scheduler, never from the fallback.
    return myScheduler.getPrecisionUnit();
  }

  @NotNull
  @Override
  public ZoneId getZone() {
    return myScheduler.getZone();
  }

  @NotNull
  @Override
  public String getId() {
    // The prefix keeps this id apart from the wrapped scheduler's own id.
    return "paleozoic-aware." + myScheduler.getId();
  }

  @Override
  public boolean equals(Object o) {
    // Equality and hash follow the wrapped scheduler only, since every instance builds the same
    // kind of fallback.
    return this == o || o instanceof PaleozoicAwareWrapper && myScheduler.equals(((PaleozoicAwareWrapper) o).myScheduler);
  }

  @Override
  public int hashCode() {
    return myScheduler.hashCode();
  }
}
