package com.almworks.structure.gantt.scheduling;

import com.almworks.structure.gantt.SchedulingConstraint;
import com.almworks.structure.gantt.graph.GanttGraph;

import org.jetbrains.annotations.NotNull;

/**
 * Makes a scheduler of a chart's graph, for one pass (straight or reverse, given by the constraint's axis).
 */
public interface GraphSchedulerFactory {
  /**
   * The constraint's axis chooses the direction of the pass.
   */
  @NotNull
  GraphScheduler createScheduler(GanttGraph graph, FallbackSchedulerEnabler fallbackEnabler,
                                 SchedulingConstraint schedulingConstraint);
}
