/*
 * Stores two instants and returns them as start or finish depending on the time axis.
 */
package com.almworks.structure.gantt;

import com.almworks.structure.gantt.scheduling.TimeAxis;

public final class GanttSchedule {
  private final long myStart;
  private final long myFinish;

  public GanttSchedule(long start, long finish) {
    myStart = start;
    myFinish = finish;
  }

  /**
   * Any axis other than STRAIGHT swaps the stored pair, so the start is then myFinish.
   */
  public long getStart(TimeAxis axis) {
    return axis == TimeAxis.STRAIGHT ? myStart : myFinish;
  }

  public long getFinish(TimeAxis axis) {
    return axis == TimeAxis.STRAIGHT ? myFinish : myStart;
  }
}
