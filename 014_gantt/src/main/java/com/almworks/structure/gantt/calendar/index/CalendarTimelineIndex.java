package com.almworks.structure.gantt.calendar.index;

import java.time.ZonedDateTime;

import org.jetbrains.annotations.NotNull;

/**
 * The working time of a calendar weighed by the capacity of a resource: the work between two moments and
 * the moment at which an amount of work is done, forward from a start or backward from a finish.
 */
public interface CalendarTimelineIndex {
  /** The work between two epoch-millisecond moments, in milliseconds, whatever their order. */
  long getDiff(long start, long finish);

  /**
   * The moment at which toSpend milliseconds of work are done when started at time.
   */
  @NotNull
  ZonedDateTime scheduleForward(long time, long toSpend, @NotNull TaskEdge edge);

  /**
   * The moment work must start to be done with toSpend milliseconds of work by time.
   */
  @NotNull
  ZonedDateTime scheduleBackwards(long time, long toSpend, @NotNull TaskEdge edge);

  @NotNull
  String getId();
}
