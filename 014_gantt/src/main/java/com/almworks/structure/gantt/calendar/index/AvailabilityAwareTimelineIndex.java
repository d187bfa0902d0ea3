package com.almworks.structure.gantt.calendar.index;

import java.time.ZonedDateTime;

import org.jetbrains.annotations.NotNull;

/**
 * A calendar index spent with the capacity of an availability index.
 */
public class AvailabilityAwareTimelineIndex implements CalendarTimelineIndex {
  private final AvailabilityIndex myAvailabilityIndex;
  private final WorkCalendarIndex myCalendarIndex;

  public AvailabilityAwareTimelineIndex(@NotNull AvailabilityIndex availabilityIndex, @NotNull WorkCalendarIndex calendarIndex) {
    myAvailabilityIndex = availabilityIndex;
    myCalendarIndex = calendarIndex;
  }

  @Override
  public long getDiff(long start, long finish) {
    // getDiff(9, 5) equals getDiff(5, 9): the work is never negative here, and callers apply any
    // sign.
    return myAvailabilityIndex.getWork(Math.min(start, finish), Math.max(start, finish));
  }

  @NotNull
  @Override
  public ZonedDateTime scheduleForward(long time, long toSpend, @NotNull TaskEdge edge) {
    return myCalendarIndex.scheduleForward(time, toSpend, edge, myAvailabilityIndex);
  }

  @NotNull
  @Override
  public ZonedDateTime scheduleBackwards(long time, long toSpend, @NotNull TaskEdge edge) {
    return myCalendarIndex.scheduleBackwards(time, toSpend, edge, myAvailabilityIndex);
  }

  @NotNull
  @Override
  public String getId() {
    // The availability index enters the id through its toString, so indexes that print alike share
    // an id.
    return myCalendarIndex.getId() + "/" + myAvailabilityIndex;
  }
}
