/*
 * Pairs two schedules from one calculation: a wider, less precise one and a tighter one.
 */
package com.almworks.structure.gantt.scheduling;


import org.jetbrains.annotations.NotNull;

public class ScheduledRanges {
  private final GanttSchedule myWider;
  private final GanttSchedule myTighter;

  /**
   * Both schedules must be non-null and cannot change after construction.
   */
  ScheduledRanges(@NotNull GanttSchedule wider, @NotNull GanttSchedule tighter) {
    myWider = wider;
    myTighter = tighter;
  }

  /**
   * @return less precise schedule
   */
  @NotNull
  GanttSchedule getWider() {
    return myWider;
  }

  /**
   * @return tighter schedule
   */
  @NotNull
  GanttSchedule getTighter() {
    return myTighter;
  }
}
