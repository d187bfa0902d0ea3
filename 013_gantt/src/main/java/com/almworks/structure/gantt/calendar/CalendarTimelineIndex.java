package com.almworks.structure.gantt.calendar;

import com.almworks.structure.gantt.TimestampRange;
import com.almworks.structure.gantt.calendar.weighed.WeighedCalendar;
import com.almworks.structure.gantt.calendar.weighed.WeighedRange;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

/**
 * Provides methods for efficiently working with working calendars.
 */
public class CalendarTimelineIndex {
  /**
   * Finds the first segment whose cumulative work exceeds (upperBound) or reaches (lowerBound) a
   * value, which works because cumulative work never decreases along the list.
   */
  private final BinarySearcher myCumulativeDurationSearcher;
  /**
   * Finds the first segment whose finish is after a timestamp, which works because segments are
   * appended in forward time order.
   */
  private final BinarySearcher myFinishSearcher;
  private final WeighedCalendar myCalendar;
  private final ZoneId myZoneId;
  private ZonedDateTime myStart;
  private ZonedDateTime myFinish;
  /**
   * Segments are contiguous working ranges in forward order; each holds the running total of
   * weighted work up to its own finish.
   */
  private final ArrayList<Segment> mySegments = new ArrayList<>();

  public CalendarTimelineIndex(WeighedCalendar calendar, ZonedDateTime start, ZonedDateTime finish) {
    myCalendar = calendar;
    myZoneId = start.getZone();
    myFinishSearcher = new BinarySearcher(TimestampRange::getFinish);
    myCumulativeDurationSearcher = new BinarySearcher(Segment::getCumulativeWork);
    myStart = start;
    expandForward(start, finish);
  }

  private void rebuild(ZonedDateTime start, ZonedDateTime finish) {
    mySegments.clear();
    myStart = start;
    myFinish = finish;
    expandForward(start, finish);
  }

  /**
   * Appends segments from the first working range that ends at or after from, and stops after
   * adding the first range that starts at or after to.
   */
  private void expandForward(ZonedDateTime from, ZonedDateTime to) {
    myFinish = to;
    WorkCalendarIterator ranges = new WorkCalendarIterator(myCalendar, from, SchedulingDirection.FORWARD);
    WeighedRange<ZonedDateTime> range = ranges.next();
    // The calendar iterator starts at the day containing from, so ranges that end before from are
    // skipped to avoid counting work twice.
    while (range.getFinish().isBefore(from)) {
      range = ranges.next();
    }
    // Continues the running total from the last segment so that cumulative values keep increasing
    // across expansions.
    long cumulativeAddition = mySegments.isEmpty() ? 0 : mySegments.get(mySegments.size() - 1).getCumulativeWork();
    ZonedDateTime current;
    do {
      current = range.getStart();
      long startMillis = range.getStart().toInstant().toEpochMilli();
      long finishMillis = range.getFinish().toInstant().toEpochMilli();
      Segment segment = new Segment(startMillis, finishMillis, range.getWeight(), cumulativeAddition);
      mySegments.add(segment);
      cumulativeAddition += segment.getWork();
      range = ranges.next();
    } while (current.isBefore(to));
  }

  /**
   * Returns weighted work in milliseconds between two epoch-millisecond times, where start must
   * not be after finish.
   */
  public long getDiff(long start, long finish) {
    checkBuilt(start, finish);
    int left = myFinishSearcher.upperBound(start);
    int right = myFinishSearcher.upperBound(finish);
    Segment leftSegment = mySegments.get(left);
    Segment rightSegment = mySegments.get(right);
    long result = 0;
    // Summing partial work performed on the first segment
    if (leftSegment.contains(start)) {
      result += leftSegment.durationToFinish(start);
      left++;
    }
    // Summing partial work performed on the last segment
    if (rightSegment.contains(finish)) {
      result += rightSegment.durationFromStart(finish);
    }
    // Right now points at the last segment that lies wholly before finish, so its cumulative value
    // covers everything up to that segment.
    right--;
    // Subtracting the cumulative value just before left leaves only whole segments from left
    // through right, e.g. cumulatives 100, 250, 400 with left 1 and right 2 give 400 - 100 = 300.
    long leftSum = left > 0 ? mySegments.get(left - 1).getCumulativeWork() : 0;
    return result + mySegments.get(right).getCumulativeWork() - leftSum;
  }

  public long scheduleForward(long time, long toSpend, IndexedWorkCalendarScheduler.Edge edge) {
    return schedule(time, toSpend, edge, 1);
  }

  public long scheduleBackwards(long time, long toSpend, IndexedWorkCalendarScheduler.Edge edge) {
    return schedule(time, toSpend, edge, -1);
  }

  /**
   * Schedules the provided time considering the duration required
   * @param time start time
   * @param toSpend required amount of work time expected to be spent
   * @param edge time adjusting mode
   * @param direction scheduling direction
   * @return scheduled time
   */
  private long schedule(long time, long toSpend, IndexedWorkCalendarScheduler.Edge edge, int direction) {
    // Start and finish bound the plain clock span, used only to make sure the index roughly covers
    // the area being scheduled.
    long start = Math.min(time, time + toSpend * direction);
    long finish = Math.max(time, time + toSpend * direction);
    checkBuilt(start, finish);
    int leftIndex = myFinishSearcher.upperBound(time);
    // Change index range if we are scheduling out of cache range
    while (!isIndexValid(leftIndex)) {
      expandIndexRangeTwice(leftIndex == 0 ? -1 : 1);
      leftIndex = myFinishSearcher.upperBound(time);
    }
    Segment leftSegment = mySegments.get(leftIndex);
    long elapsed = leftSegment.contains(time) ? leftSegment.durationToFinish(time) : leftSegment.getWork();
    // The target cumulative value: e.g. cumulative 1000, elapsed 200 and toSpend 500 forward give
    // 1300.
    long scheduleDuration = leftSegment.getCumulativeWork() + toSpend * direction - elapsed;
    //Expand index range in the scheduling direction if we need more dates to schedule provided duration
    if (scheduleDuration < 0) {
      expandIndexRangeTwice(direction);
      return schedule(time, toSpend, edge, direction);
    }
    // For FINISH, lowerBound picks the segment where the target is reached, so a finish lands at
    // the end of a working range rather than at the start of the next one.
    int rightIndex = edge.equals(IndexedWorkCalendarScheduler.Edge.FINISH) ?
        myCumulativeDurationSearcher.lowerBound(scheduleDuration) : myCumulativeDurationSearcher.upperBound(scheduleDuration);
    //Expand index range in the scheduling direction if we need more durations to schedule provided duration
    if (!isIndexValid(rightIndex)) {
      expandIndexRangeTwice(direction);
      return schedule(time, toSpend, edge, direction);
    }
    Segment rightSegment = mySegments.get(rightIndex);
    // Goes back from the segment finish by the extra work, turned into clock time by dividing by
    // the weight multiplier.
    return rightSegment.getFinish() - Math.round((rightSegment.getCumulativeWork() - scheduleDuration) / rightSegment.getDurationMultiplier());
  }

  /**
   * Grows the covered span by its current length; a backward step rebuilds everything because
   * segments are only ever appended at the end.
   */
  private void expandIndexRangeTwice(int direction) {
    Duration currentDiff = Duration.between(myStart, myFinish);
    if (direction > 0) {
      // Expand index range forward
      expandForward(myFinish.plusDays(1), myFinish.plus(currentDiff));
    } else {
      // Rebuild index in a backward direction
      rebuild(myStart.minus(currentDiff), myFinish);
    }
  }

  /**
   * Index 0 counts as invalid so that a segment before the found one always exists and the result
   * lies inside the index.
   */
  private boolean isIndexValid(int index) {
    return 0 < index && index < mySegments.size();
  }

  private void checkBuilt(long start, long finish) {
    checkBuilt(fromMilli(start), fromMilli(finish));
  }

  /**
   * Start must lie strictly after myStart, so a time equal to myStart also triggers a backward
   * rebuild.
   */
  private void checkBuilt(ZonedDateTime start, ZonedDateTime finish) {
    // Expand index range after the scheduled range result is out of index range
    if (start.isAfter(myStart) && !finish.isAfter(myFinish)) {
      return;
    }
    // Extra margin of half the current span is added so that nearby calls do not trigger a rebuild
    // each time.
    Duration duration = Duration.between(myStart, myFinish).dividedBy(2);
    ZonedDateTime expandFinish = finish.isBefore(myFinish) ? myFinish.plus(duration) : finish.plus(duration);
    ZonedDateTime expandStart = start.isBefore(myStart) ? start.minus(duration) : myStart.minus(duration);
    if (start.isAfter(myStart) && finish.isAfter(myFinish)) {
      expandForward(myFinish.plusDays(1), expandFinish);
    } else if (!start.isAfter(myStart)) {
      rebuild(expandStart, expandFinish);
    }
  }

  /**
   * Binary search utility class for segments
   * - {@code myCumulativeDurationSearcher} is used to find segment which contains provided cumulative value
   * - {@code myFinishSearcher} is used to find segment which finish is located after provided timestamp
   */
  private class BinarySearcher {
    private final ToLongFunction<Segment> myArgumentMapper;

    public BinarySearcher(ToLongFunction<Segment> argumentMapper) {
      myArgumentMapper = argumentMapper;
    }

    public int lowerBound(long value) {
      return binarySearch(segment -> myArgumentMapper.applyAsLong(segment) < value);
    }

    public int upperBound(long value) {
      return binarySearch(segment -> myArgumentMapper.applyAsLong(segment) <= value);
    }

    /**
     * Returns the first index where the predicate fails, or the list size if it holds for every
     * segment; the predicate must hold for a prefix of the list.
     */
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
}
