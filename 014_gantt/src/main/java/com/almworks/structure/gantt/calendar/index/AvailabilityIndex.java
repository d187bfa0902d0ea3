package com.almworks.structure.gantt.calendar.index;

import java.util.NavigableMap;

/**
 * The capacity of a resource over time (1.0 is full capacity) laid over its work calendar.
 */
public interface AvailabilityIndex {
  /** The capacity at an epoch-millisecond moment. */
  double getCapacityAt(long timestamp);

  /** The work (working time weighed by capacity, in milliseconds) between two moments. */
  long getWork(long from, long until);

  /** The capacity of each stretch, keyed by the moment (epoch milliseconds) the stretch ends, in time order; the last ends at Long.MAX_VALUE. */
  NavigableMap<Long, Double> getCapacityTimeline();
}
