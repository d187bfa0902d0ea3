/*
 * Turns calendar scheduling requests into millisecond calls on a CalendarTimelineIndex and rounds
 * each result with the PrecisionManager's start or finish adjuster. The public overloads turn
 * epoch timestamps or local date-times into ZonedDateTime in the inherited zone and pass them to
 * the private schedule, which picks forward or backward scheduling on the index. diff does not go
 * through schedule: it asks the index for weighted working milliseconds between the ordered
 * endpoints and then restores the sign. Equality and hashing depend only on the id built from the
 * calendar id and zone id.
 */
package com.almworks.structure.gantt.calendar;

import com.almworks.structure.gantt.calendar.weighed.WeighedCalendar;
import com.almworks.structure.gantt.precision.PrecisionManager;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexedWorkCalendarScheduler extends AbstractCalendarScheduler {
  private static final Logger logger = LoggerFactory.getLogger(IndexedWorkCalendarScheduler.class);
  private final CalendarTimelineIndex myIndex;
  private final WeighedCalendar myCalendar;
  private final PrecisionManager myPrecisionManager;
  private final boolean myCheckWorkingRange;

  public IndexedWorkCalendarScheduler(@NotNull WeighedCalendar calendar,
      @NotNull CalendarTimelineIndexFactory indexFactory,
      @NotNull PrecisionManager precisionManager, ZoneId zone, boolean checkWorkingRange) {
    super(zone);
    myCalendar = calendar;
    myPrecisionManager = precisionManager;
    myCheckWorkingRange = checkWorkingRange;
    myIndex = indexFactory.getForCalendar(calendar);
  }

  /**
  * Calculates diff between two dates according to set calendar. Returns 0 if the difference is too big.
  */
  @Override
  public Duration diff(long timestamp1, long timestamp2) {
    long start = Math.min(timestamp1, timestamp2);
    long finish = Math.max(timestamp1, timestamp2);
    // Multiplying by 1000 turns the iterator's 365000-day cap into milliseconds; a wider range is
    // logged and answered with zero before the index is asked to cover it.
    if (finish - start > WorkCalendarIterator.MAX_ITERATING_SECONDS * 1000) { //if the range is too wide to be properly checked
      logger.warn("Cannot calculate diff: range is too wide " + getDateTime(start) + " - " + getDateTime(finish));
      return Duration.ZERO;
    }
    // The index always gets start <= finish, e.g. diff(10:00, 09:00) asks for 09:00–10:00 and is
    // negated below.
    Duration indexResult = Duration.of(
        myIndex.getDiff(start, finish), ChronoUnit.MILLIS);
    // Negating if timestamp1 is later than timestamp2
    if (timestamp1 > timestamp2) {
      indexResult = indexResult.negated();
    }
    return indexResult;
  }

  private long schedule(@NotNull ZonedDateTime dateTime, @NotNull Duration timeToSpend, @NotNull Edge edge, @NotNull SchedulingDirection direction) {
    // A zero duration with range checking off is only rounded and never reaches the index; with
    // checking on, even a zero duration is mapped through the index segments before rounding.
    if (!myCheckWorkingRange && timeToSpend.isZero()) {
      return applyPrecision(dateTime, edge).toInstant().toEpochMilli();
    }
    long dateTimeMillis = dateTime.toInstant().toEpochMilli();
    long toSpendMillis = timeToSpend.toMillis();
    // BACKWARD spends work before the instant; any other direction spends it after.
    long scheduledMillis = direction.equals(SchedulingDirection.BACKWARD)
        ? myIndex.scheduleBackwards(dateTimeMillis, toSpendMillis, edge)
        : myIndex.scheduleForward(dateTimeMillis, toSpendMillis, edge);
    // Rounding uses the zone of the incoming dateTime, which both the timestamp and LocalDateTime
    // overloads take from the inherited zone.
    return applyPrecision(scheduledMillis, dateTime.getZone(), edge);
  }

  /**
   * Converts millis to a zoned time so the temporal adjuster can run, then back to millis.
   */
  private long applyPrecision(long time, ZoneId zone, @NotNull Edge edge) {
    ZonedDateTime dateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(time), zone);
    return applyPrecision(dateTime, edge).toInstant().toEpochMilli();
  }

  /**
   * The edge picks which PrecisionManager adjuster rounds the instant.
   */
  protected ZonedDateTime applyPrecision(@NotNull ZonedDateTime dateTime, @NotNull Edge edge) {
    return edge == Edge.START ?
        dateTime.with(myPrecisionManager.getStartAdjuster()) :
        dateTime.with(myPrecisionManager.getFinishAdjuster());
  }

  /**
   * Adjusts a start timestamp forward with zero duration; 0 and Long.MAX_VALUE are returned unchanged.
   *
   * @param timestamp of a start
   * @return timestamp
   */
  @Override
  public long adjustStart(long timestamp) {
    // 0 and Long.MAX_VALUE skip date conversion and the index.
    if (isUnadjustable(timestamp)) {
      return timestamp;
    }
    return schedule(getDateTime(timestamp), Duration.ZERO, Edge.START, SchedulingDirection.FORWARD);
  }

  @Override
  public long adjustStart(@NotNull LocalDateTime dateTime) {
    // LocalDateTime overloads read the wall time in the inherited zone and have no 0 or
    // Long.MAX_VALUE check.
    return schedule(dateTime.atZone(myZone), Duration.ZERO, Edge.START, SchedulingDirection.FORWARD);
  }

  /**
   * Schedules the finish by spending the estimate forward from the timestamp. Returns the timestamp unchanged
   * if it is 0 or Long.MAX_VALUE, or if the estimate is zero.
   * @param timestamp of a start
   * @return timestamp
   */
  @Override
  public long scheduleFinish(long timestamp, @NotNull Duration estimate) {
    if (isUnadjustable(timestamp) || estimate.isZero()) {
      return timestamp;
    }
    // With the FINISH edge the index uses lowerBound on cumulative work, so work that runs out
    // exactly at a segment's end returns that end, not the next segment's start.
    return schedule(getDateTime(timestamp), estimate, Edge.FINISH, SchedulingDirection.FORWARD);
  }

  @Override
  public long scheduleFinish(@NotNull LocalDateTime dateTime, @NotNull Duration estimate) {
    return schedule(dateTime.atZone(myZone), estimate, Edge.FINISH, SchedulingDirection.FORWARD);
  }

  /**
   * Adjusts a finish timestamp backward with zero duration; 0 and Long.MAX_VALUE are returned unchanged.
   *
   * @param timestamp finish date to be adjusted
   * @return adjusted finish date
   */
  @Override
  public long adjustFinish(long timestamp) {
    if (isUnadjustable(timestamp)) {
      return timestamp;
    }
    // A zero-length backward FINISH request lets the index map the instant and then applies finish
    // rounding.
    return schedule(getDateTime(timestamp), Duration.ZERO, Edge.FINISH, SchedulingDirection.BACKWARD);
  }

  @Override
  public long adjustFinish(@NotNull LocalDateTime dateTime) {
    return schedule(dateTime.atZone(myZone), Duration.ZERO, Edge.FINISH, SchedulingDirection.BACKWARD);
  }

  @Override
  public long scheduleStartByFinish(long timestamp, @NotNull Duration estimate) {
    // Same pass-through guards as scheduleFinish, then spends the estimate backward with the START
    // edge.
    if (isUnadjustable(timestamp) || estimate.isZero()) {
      return timestamp;
    }
    return schedule(getDateTime(timestamp), estimate, Edge.START, SchedulingDirection.BACKWARD);
  }

  @Override
  public long scheduleStartByFinish(LocalDateTime dateTime, @NotNull Duration estimate) {
    ZonedDateTime zdt = dateTime.atZone(myZone);
    // A zero estimate returns the zoned instant without precision rounding, unlike the
    // zero-duration adjust overloads.
    if (estimate.isZero()) {
      return zdt.toInstant().toEpochMilli();
    }
    return schedule(zdt, estimate, Edge.START, SchedulingDirection.BACKWARD);
  }

  @NotNull
  private ZonedDateTime getDateTime(long timestamp) {
    return ZonedDateTime.ofInstant(Instant.ofEpochMilli(timestamp), myZone);
  }

  /**
   * Both values are returned unchanged by the timestamp overloads.
   */
  private static boolean isUnadjustable(long timestamp) {
    return (timestamp == 0 || timestamp == Long.MAX_VALUE);
  }

  @Override
  @NotNull
  public String getId() {
    // For example, calendar id "c" in zone "UTC" gives "indexed-c.UTC".
    return "indexed-" + myCalendar.getId() + "." + myZone.getId();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    IndexedWorkCalendarScheduler that = (IndexedWorkCalendarScheduler) o;

    // Schedulers with the same calendar id and zone compare equal even when their precision
    // manager or working-range flag differ.
    return getId().equals(that.getId());
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder(17, 37).append(getId()).toHashCode();
  }

  /**
   * Besides choosing the rounding adjuster, the edge makes the index pick lowerBound (FINISH) or
   * upperBound (START) on cumulative work.
   */
  enum Edge {START, FINISH}
}
