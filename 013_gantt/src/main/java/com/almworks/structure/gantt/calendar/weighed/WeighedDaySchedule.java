/*
 * Holds one day's weighed ranges in the order they were given, and lets callers walk them forward
 * or backward.
 */
package com.almworks.structure.gantt.calendar.weighed;

import com.almworks.structure.gantt.calendar.SchedulingDirection;

import java.time.ZonedDateTime;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WeighedDaySchedule {

  @NotNull
  private final Deque<WeighedRange<ZonedDateTime>> myRanges;

  public WeighedDaySchedule(@Nullable Collection<WeighedRange<ZonedDateTime>> ranges) {
    // A null or empty collection yields an empty schedule, so myRanges is never null.
    if (CollectionUtils.isEmpty(ranges)) {
      ranges = Collections.emptyList();
    }

    myRanges = new ArrayDeque<>(ranges);
  }

  @NotNull
  Deque<WeighedRange<ZonedDateTime>> getRanges() {
    return myRanges;
  }

  @NotNull
  public Iterator<WeighedRange<ZonedDateTime>> iterator(@NotNull SchedulingDirection direction) {
    // Any direction other than FORWARD walks the ranges from last to first.
    return direction == SchedulingDirection.FORWARD ? myRanges.iterator() : myRanges.descendingIterator();
  }

}
