package com.almworks.structure.gantt.calendar;

import java.time.Duration;

import org.jetbrains.annotations.NotNull;

/**
 * Measures the time between two epoch-millisecond moments: working time by a calendar, or plain time.
 */
public interface DurationMeasurer {
  /** The time from {@code timestamp1} to {@code timestamp2}; negative when the second is earlier. */
  @NotNull
  Duration diff(long timestamp1, long timestamp2);
}
