/*
 * Turns a calendar's working ranges into an ordered list of segments in epoch milliseconds, each
 * tagged with the working time accumulated before it. Working time between two instants and
 * forward or backward scheduling then become binary searches over that list. The list covers
 * myStart to myFinish and grows on demand. checkBuilt builds or widens it for the requested range,
 * and expandIndexRangeTwice doubles it when a search falls off either end. Segments can only be
 * appended at the end, so growing backward discards the list and rebuilds it.
 */
package com.almworks.structure.gantt.calendar.index;

import com.almworks.structure.gantt.TimestampRange;
import com.almworks.structure.gantt.calendar.Calendar;
import com.almworks.structure.gantt.calendar.CalendarIterator;
import com.almworks.structure.gantt.calendar.WorkCalendarIteratingException;
import com.almworks.structure.gantt.calendar.ZonedDateTimeRange;
import com.almworks.structure.gantt.graph.Direction;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkCalendarIndexImpl {
  private static final int DIRECTION_BACKWARD = -1;
  private static final int DIRECTION_FORWARD = 1;
  /**
   * The smallest padding added on each side of a request when the index is first built.
   */
  private static final Duration MIN_INDEX_DURATION = Duration.ofDays(1);

  private final BinarySearcher myCumulativeDurationSearcher;
  private final BinarySearcher myFinishSearcher;
  private final Calendar<ZonedDateTimeRange> myCalendar;
  private final ZoneId myZoneId;
  private ZonedDateTime myStart;
  /**
   * Start of the first segment; scheduling measures cumulative work from here.
   */
  private long myIndexStart;
  private ZonedDateTime myFinish;
  private final ArrayList<Segment> mySegments = new ArrayList<>();

  public WorkCalendarIndexImpl(Calendar<ZonedDateTimeRange> calendar, ZonedDateTime start,
      ZonedDateTime finish)
  {
    myCalendar = calendar;
    myZoneId = start.getZone();
    myFinishSearcher = new BinarySearcher(TimestampRange::getFinish);
    myCumulativeDurationSearcher = new BinarySearcher(Segment::getCumulativeDuration);
    myStart = start.truncatedTo(ChronoUnit.DAYS);
    expandForward(start, finish);
  }

  /**
   * Discards all segments and builds from a new start; backward growth needs this because segments
   * can only be appended at the end.
   */
  private void rebuild(ZonedDateTime start, ZonedDateTime finish) {
    mySegments.clear();
    myStart = start.truncatedTo(ChronoUnit.DAYS);
    expandForward(start, finish);
  }

  private void expandForward(ZonedDateTime from, ZonedDateTime to) {
    try {
      // The end is truncated to midnight, and ranges starting after that midnight are not added; a
      // range starting exactly on it still is.
      ZonedDateTime newFinish = to.truncatedTo(ChronoUnit.DAYS);
      CalendarIterator<ZonedDateTimeRange> ranges =
          new CalendarIterator<>(myCalendar, from, Direction.FORWARD, newFinish);
      ranges.checkHasNext();
      ZonedDateTimeRange range = ranges.next();
      // Skips ranges that end before from and, when appending, ranges starting before the last
      // segment's finish, so segments never overlap or repeat.
      while (range.getFinish().isBefore(from) || (!mySegments.isEmpty()
          && range.getStart().toInstant().toEpochMilli()
          < mySegments.get(mySegments.size() - 1).getFinish())) {
        ranges.checkHasNext();
        range = ranges.next();
      }
      // When appending, the running total continues from the last existing segment.
      long cumulativeAddition =
          mySegments.isEmpty() ? 0 : mySegments.get(mySegments.size() - 1).getCumulativeDuration();
      while (!range.getStart().isAfter(newFinish)) {
        long startMillis = range.getStart().toInstant().toEpochMilli();
        long finishMillis = range.getFinish().toInstant().toEpochMilli();
        Segment segment = new Segment(startMillis, finishMillis, cumulativeAddition);
        mySegments.add(segment);
        cumulativeAddition += segment.getDuration();
        if (!ranges.hasNext()) {
          break;
        }
        range = ranges.next();
      }
      myIndexStart = mySegments.size() > 0 ? mySegments.get(0).getStart() :
          from.toInstant().toEpochMilli();
      myFinish = newFinish;
    } catch (ScheduleException e) {
      // On failure the index is left empty with myFinish equal to myStart, so the next checkBuilt
      // sees no segments and rebuilds from scratch.
      mySegments.clear();
      myFinish = myStart;
      throw new WorkCalendarIteratingException("Cannot expand calendar index", e);
    }
  }

  /**
   * Working time between two instants. Example with segments A=[0,10] and B=[20,30], start 5 and
   * finish 25: left is A and right is B. That gives 5 from A's tail plus 5 from B's head. After
   * left++ and right-- both prefix sums point at A and cancel, for 10 in total.
   */
  public long getDiff(long start, long finish)
  {
    checkBuilt(start, finish);
    int left = myFinishSearcher.upperBound(start, null);
    int right = myFinishSearcher.lowerBound(finish, null);
    // Only forward growth happens here; the start side is already covered by checkBuilt.
    while (left >= mySegments.size() || right >= mySegments.size()) {
      expandIndexRangeTwice(DIRECTION_FORWARD);
      left = myFinishSearcher.upperBound(start, null);
      right = myFinishSearcher.lowerBound(finish, null);
    }
    Segment leftSegment = mySegments.get(left);
    Segment rightSegment = mySegments.get(right);
    long result = 0;
    if (leftSegment.contains(start)) {
      result += leftSegment.durationToFinish(start);
      left++;
    }
    if (rightSegment.contains(finish)) {
      result += rightSegment.durationFromStart(finish);
    }
    // The right segment is excluded from the prefix sum because its part before finish was added
    // above, or it lies wholly after finish.
    right--;
    long leftSum = left > 0 ? mySegments.get(left - 1).getCumulativeDuration() : 0L;
    long rightSum = right >= 0 ? mySegments.get(right).getCumulativeDuration() : 0L;
    return result + rightSum - leftSum;
  }

  public long scheduleForward(long time, long toSpend, TaskEdge taskEdge,
      @NotNull AvailabilityIndex availabilityIndex)
  {
    return schedule(time, toSpend, taskEdge, DIRECTION_FORWARD, availabilityIndex);
  }

  public long scheduleBackwards(long time, long toSpend, TaskEdge taskEdge,
      @NotNull AvailabilityIndex availabilityIndex)
  {
    return schedule(time, toSpend, taskEdge, DIRECTION_BACKWARD, availabilityIndex);
  }

  private long schedule(long time, long toSpend, TaskEdge taskEdge, int direction,
      @NotNull AvailabilityIndex availabilityIndex)
  {
    // Orders the two ends so the range check works in either direction.
    long start = Math.min(time, time + toSpend * direction);
    long finish = Math.max(time, time + toSpend * direction);
    checkBuilt(start, finish);
    int leftIndex = myFinishSearcher.upperBound(time, null);
    // Index 0 counts as invalid too, which forces backward growth until a segment exists before
    // the one containing time.
    while (!isIndexValid(leftIndex)) {
      expandIndexRangeTwice(leftIndex == 0 ? DIRECTION_BACKWARD : DIRECTION_FORWARD);
      leftIndex = myFinishSearcher.upperBound(time, null);
    }
    Segment leftSegment = mySegments.get(leftIndex);
    // If time falls in a gap, work is counted from the next segment's start.
    long from = leftSegment.contains(time) ? time : leftSegment.getStart();
    long elapsed = availabilityIndex.getWork(
        from,
        leftSegment.getFinish()
    );
    long cumulativeWork = availabilityIndex.getWork(
        myIndexStart,
        leftSegment.getFinish()
    );

    // The target cumulative work. Example: cumulative work to the segment end is 100 and 30 of it
    // lies after time, so work at time is 70. Spending 20 forward gives 90, and spending 20
    // backward gives 50.
    long scheduleDuration = cumulativeWork + toSpend * direction - elapsed;
    // A negative target lies before myIndexStart, so the index is grown and the whole call is
    // retried.
    if (scheduleDuration < 0) {
      expandIndexRangeTwice(direction);
      return schedule(time, toSpend, taskEdge, direction, availabilityIndex);
    }

    // For a FINISH edge, lowerBound picks the first segment whose cumulative work is ≥ the target,
    // so a finish landing on a segment end stays in that segment. Other edges use upperBound (work
    // > target) and move to the next segment.
    int rightIndex = taskEdge.equals(TaskEdge.FINISH) ? 
        myCumulativeDurationSearcher.lowerBound(
        scheduleDuration, availabilityIndex) :
        myCumulativeDurationSearcher.upperBound(
        scheduleDuration, availabilityIndex);
    if (!isIndexValid(rightIndex)) {
      expandIndexRangeTwice(direction);
      return schedule(time, toSpend, taskEdge, direction, availabilityIndex);
    }
    Segment rightSegment = mySegments.get(rightIndex);
    double rightSegmentCapacity = availabilityIndex.getCapacityAt(rightSegment.getFinish());
    long rightCumWork =
        availabilityIndex.getWork(myIndexStart, rightSegment.getFinish());

    // Backs off from the segment end by the surplus work divided by the capacity there. Example:
    // 100 − 90 = 10 work at capacity 0.5 gives finish − 20.
    return rightSegment.getFinish() - (long) Math
        .round((rightCumWork - scheduleDuration) / rightSegmentCapacity);
  }

  private void expandIndexRangeTwice(int direction)
  {
    // The span doubles: forward appends one more current span, and backward rebuilds starting one
    // span earlier.
    Duration currentDiff = Duration.between(myStart, myFinish);
    if (direction > 0) {
      expandForward(myFinish, myFinish.plus(currentDiff));
    } else {
      rebuild(myStart.minus(currentDiff), myFinish);
    }
  }

  private boolean isIndexValid(int index)
  {
    return 0 < index && index < mySegments.size();
  }

  private void checkBuilt(long start, long finish)
  {
    checkBuilt(fromMilli(start), fromMilli(finish));
  }

  private void checkBuilt(ZonedDateTime start, ZonedDateTime finish)
  {
    // On the first build, each side is padded by half the requested length, at least one day; a
    // 4-day request builds an 8-day index.
    if (mySegments.size() == 0) {
      Duration duration = Duration.between(start, finish).dividedBy(2);
      if (duration.toMillis() < MIN_INDEX_DURATION.toMillis()) {
        duration = MIN_INDEX_DURATION;
      }
      rebuild(start.minus(duration), finish.plus(duration));
      return;
    }
    if (start.isBefore(myStart) || finish.isAfter(myFinish)) {
      Duration duration = Duration.between(myStart, myFinish).dividedBy(2);
      ZonedDateTime expandFinish = finish.isBefore(myFinish) ? myFinish.plus(duration) : finish.plus(duration);
      ZonedDateTime expandStart = start.isBefore(myStart) ? start.minus(duration) : myStart.minus(duration);
      // If only the finish overshoots, segments are appended; if the start is at or before
      // myStart, the index is rebuilt from a start padded by half the current span.
      if (start.isAfter(myStart) && finish.isAfter(myFinish)) {
        expandForward(myFinish, expandFinish);
      } else if (!start.isAfter(myStart)) {
        rebuild(expandStart, expandFinish);
      }
    }
  }

  /**
   * Returns the first index whose segment fails the predicate, or the segment count if none fails;
   * this relies on segments and their keys being in ascending order.
   */
  private class BinarySearcher {

    private final ToLongFunction<Segment> myArgumentMapper;

    BinarySearcher(ToLongFunction<Segment> argumentMapper) {
      myArgumentMapper = argumentMapper;
    }

    /**
     * With an availability index, segments are compared by cumulative work from myIndexStart to
     * their finish instead of by the mapped key.
     */
    int lowerBound(long value, @Nullable AvailabilityIndex availabilityIndex) {

      if (availabilityIndex == null) {
        return binarySearch(segment -> myArgumentMapper.applyAsLong(segment) < value);
      }

      return binarySearch(segment -> getWork(segment, availabilityIndex) < value);
    }

    int upperBound(long value, @Nullable AvailabilityIndex availabilityIndex) {
      if (availabilityIndex == null) {
        return binarySearch(segment -> myArgumentMapper.applyAsLong(segment) <= value);
      }
      return binarySearch(segment -> getWork(segment, availabilityIndex) <= value);
    }

    /**
     * Recomputed on every probe, so each search step costs one availability query.
     */
    long getWork(Segment segment, AvailabilityIndex availabilityIndex) {
      return availabilityIndex.getWork(myIndexStart, segment.getFinish());
    }

    private int binarySearch(Predicate<Segment> predicate) {
      int n = mySegments.size();
      int l = 0;
      int r = n;
      while (l < r) {
        int m = l + (r - l) / 2;
        Segment segment = mySegments.get(m);
        if (predicate.test(segment)) {
          l = m + 1;
        } else {
          r = m;
        }
      }
      return l;
    }
  }

  private ZonedDateTime fromMilli(long timestamp) {
    return ZonedDateTime.ofInstant(Instant.ofEpochMilli(timestamp), myZoneId);
  }

  public String getId()
  {
    return "index-" + myCalendar.getId() + "-" + myZoneId.getId();
  }

  public ZoneId getZoneId()
  {
    return myZoneId;
  }
}
