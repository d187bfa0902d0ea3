package com.almworks.structure.gantt.calendar.index;

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.jetbrains.annotations.NotNull;

/**
 * The working time of a calendar in a zone, indexed for fast sums: the work between two moments, and
 * the moment at which a given amount of work, spent with the capacity of an availability index, is
 * done when started at (or, backwards, finished by) a moment.
 */
public interface WorkCalendarIndex {
  /** The working time between two epoch-millisecond moments. */
  @NotNull
  Duration diff(long start, long finish);

  /**
   * Work is spent at the capacity the availability index gives. The edge decides whether the
   * result may fall on a range end.
   */
  ZonedDateTime scheduleForward(long time, long toSpend, TaskEdge taskEdge, @NotNull AvailabilityIndex availabilityIndex);

  ZonedDateTime scheduleBackwards(long time, long toSpend, TaskEdge taskEdge, @NotNull AvailabilityIndex availabilityIndex);

  @NotNull
  String getId();

  /**
   * The zone of the moments the scheduling methods return.
   */
  ZoneId getZoneId();
}
