package com.almworks.structure.gantt.calendar.index;

import com.almworks.structure.gantt.calendar.CalendarScheduler;
import com.almworks.structure.gantt.precision.PrecisionManager;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

import org.jetbrains.annotations.NotNull;

/**
 * Schedules by a timeline index (a work calendar weighed by availability) in a zone, rounding the results
 * to the precision: a start is moved forward to where work can begin, a finish backward to where work
 * ends. 0 and Long.MAX_VALUE mark values that have no date and pass through unchanged.
 */
public class IndexedWorkCalendarScheduler implements CalendarScheduler {
  private final CalendarTimelineIndex myIndex;
  private final PrecisionManager myPrecisionManager;
  private final ZoneId myZone;
  private final boolean myCheckWorkingRange;

  public IndexedWorkCalendarScheduler(@NotNull CalendarTimelineIndex index, @NotNull PrecisionManager precisionManager,
    @NotNull ZoneId zone, boolean checkWorkingRange)
  {
    myIndex = index;
    myPrecisionManager = precisionManager;
    myZone = zone;
    myCheckWorkingRange = checkWorkingRange;
  }

  @NotNull
  @Override
  public Duration diff(long timestamp1, long timestamp2) {
    // Negative when timestamp1 is after timestamp2: diff(b, a) is -diff(a, b).
    Duration result = Duration.ofMillis(myIndex.getDiff(Math.min(timestamp1, timestamp2), Math.max(timestamp1, timestamp2)));
    return timestamp1 > timestamp2 ? result.negated() : result;
  }

  private long schedule(@NotNull ZonedDateTime dateTime, @NotNull Duration timeToSpend, @NotNull TaskEdge edge, boolean backward) {
    // With a zero duration and no working-range check, only precision is applied.
    if (!myCheckWorkingRange && timeToSpend.isZero()) {
      return applyPrecision(dateTime, edge);
    }
    // With a working-range check, a zero duration still goes through the index, which moves the
    // moment into working time.
    long millis = dateTime.toInstant().toEpochMilli();
    ZonedDateTime scheduled = backward
      ? myIndex.scheduleBackwards(millis, timeToSpend.toMillis(), edge)
      : myIndex.scheduleForward(millis, timeToSpend.toMillis(), edge);
    // The result is brought back to the caller's zone before the precision adjusters run, so day
    // rounding follows that zone.
    return applyPrecision(scheduled.withZoneSameInstant(dateTime.getZone()), edge);
  }

  private long applyPrecision(@NotNull ZonedDateTime dateTime, @NotNull TaskEdge edge) {
    return dateTime.with(edge == TaskEdge.START ? myPrecisionManager.getStartAdjuster() : myPrecisionManager.getFinishAdjuster())
      .toInstant().toEpochMilli();
  }

  @Override
  public long adjustStart(long timestamp) {
    // A start goes forward to where work can begin.
    return isUnadjustable(timestamp) ? timestamp : schedule(getDateTime(timestamp), Duration.ZERO, TaskEdge.START, false);
  }

  @Override
  public long adjustStart(@NotNull LocalDateTime dateTime) {
    // atZone resolves a local time in a clock-change gap or overlap.
    return schedule(dateTime.atZone(myZone), Duration.ZERO, TaskEdge.START, false);
  }

  @Override
  public long adjustFinish(long timestamp) {
    // A finish goes backward to where work ends.
    return isUnadjustable(timestamp) ? timestamp : schedule(getDateTime(timestamp), Duration.ZERO, TaskEdge.FINISH, true);
  }

  @Override
  public long adjustFinish(@NotNull LocalDateTime dateTime) {
    return schedule(dateTime.atZone(myZone), Duration.ZERO, TaskEdge.FINISH, true);
  }

  @Override
  public long scheduleFinish(long timestamp, @NotNull Duration estimate) {
    // A zero estimate returns the timestamp as it is. The LocalDateTime overload still schedules,
    // and so still applies precision.
    if (isUnadjustable(timestamp) || estimate.isZero()) {
      return timestamp;
    }
    return schedule(getDateTime(timestamp), estimate, TaskEdge.FINISH, false);
  }

  @Override
  public long scheduleFinish(@NotNull LocalDateTime dateTime, @NotNull Duration estimate) {
    return schedule(dateTime.atZone(myZone), estimate, TaskEdge.FINISH, false);
  }

  @Override
  public long scheduleStartByFinish(long timestamp, @NotNull Duration estimate) {
    if (isUnadjustable(timestamp) || estimate.isZero()) {
      return timestamp;
    }
    return schedule(getDateTime(timestamp), estimate, TaskEdge.START, true);
  }

  @Override
  public long scheduleStartByFinish(@NotNull LocalDateTime dateTime, @NotNull Duration estimate) {
    return schedule(dateTime.atZone(myZone), estimate, TaskEdge.START, true);
  }

  @NotNull
  @Override
  public ChronoUnit getPrecisionUnit() {
    // The start adjuster's unit stands for both edges.
    return myPrecisionManager.getStartAdjuster().getPrecision().unit();
  }

  @NotNull
  @Override
  public ZoneId getZone() {
    return myZone;
  }

  @NotNull
  private ZonedDateTime getDateTime(long timestamp) {
    return ZonedDateTime.ofInstant(Instant.ofEpochMilli(timestamp), myZone);
  }

  private static boolean isUnadjustable(long timestamp) {
    // 0 and Long.MAX_VALUE mean no date and are never moved.
    return timestamp == 0 || timestamp == Long.MAX_VALUE;
  }

  /** The id covers the index and the zone; equality depends on it alone. */
  @NotNull
  @Override
  public String getId() {
    return "indexed-" + myIndex.getId() + "." + myZone.getId();
  }

  @Override
  public boolean equals(Object o) {
    // Equality goes by the id alone: schedulers with the same index and zone are equal even if
    // their precision or working-range check differ.
    return this == o || o != null && getClass() == o.getClass() && getId().equals(((IndexedWorkCalendarScheduler) o).getId());
  }

  @Override
  public int hashCode() {
    return getId().hashCode();
  }
}
