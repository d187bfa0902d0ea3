package com.almworks.structure.gantt.services;

import com.almworks.structure.gantt.ScheduledGraph;
import com.almworks.structure.gantt.graph.Direction;
import com.almworks.structure.gantt.graph.Node;
import com.almworks.structure.gantt.graph.NodeDependency;
import com.almworks.structure.gantt.scheduling.FallbackSchedulerEnabler;
import com.almworks.structure.gantt.scheduling.GanttSchedule;
import com.almworks.structure.gantt.scheduling.TimeAxis;

import java.util.Set;
import java.util.function.ToLongFunction;

import org.jetbrains.annotations.NotNull;

/**
 * Free slack of the scheduled nodes: the working time (in the node's calendar) by which a node can slip without
 * moving any node that depends on it, less the dependencies' lag; a node that nothing depends on can slip up to the
 * end of the schedule. The dependency slack counts only the nodes that depend on its finish (finish to start, finish
 * to finish); without such nodes it has no limit ({@link Long#MAX_VALUE}).
 */
public class FreeSlackCalculator {
  private final TimeAxis myAxis;
  private final ScheduledGraph mySchedule;
  private final FallbackSchedulerEnabler myFallbackSchedulerEnabler;

  public FreeSlackCalculator(@NotNull TimeAxis axis, @NotNull ScheduledGraph schedule,
                      @NotNull FallbackSchedulerEnabler fallbackSchedulerEnabler) {
    myAxis = axis;
    mySchedule = schedule;
    myFallbackSchedulerEnabler = fallbackSchedulerEnabler;
  }

  long getFreeSlack(@NotNull Node node) {
    GanttSchedule schedule = mySchedule.getValidSchedule(node);
    // A node without a valid schedule is never limited.
    if (schedule == null) return Long.MAX_VALUE;
    long start = schedule.getStart(myAxis);
    long finish = schedule.getFinish(myAxis);
    Direction forward = myAxis.forward();
    // Dependents on the start are measured from the node's start, and those on the finish from its
    // finish. The tightest one wins.
    long slack = Math.min(
      Math.min(slack(node, finish, node.getFinishToStart(forward), s -> s.getStart(myAxis)),
        slack(node, finish, node.getFinishToFinish(forward), s -> s.getFinish(myAxis))),
      Math.min(slack(node, start, node.getStartToStart(forward), s -> s.getStart(myAxis)),
        slack(node, start, node.getStartToFinish(forward), s -> s.getFinish(myAxis))));
    // No scheduled dependent limits the node, so it may slip to the schedule's end along the axis:
    // the range finish going forward, the range start going backward.
    if (slack == Long.MAX_VALUE) {
      long end = myAxis.forward().isForward() ? mySchedule.getRange().getFinish() : mySchedule.getRange().getStart();
      slack = diff(node, finish, end);
    }
    return slack;
  }

  /**
   * Unlike getFreeSlack, this never falls back to the schedule's end: with no finish dependents
   * the result stays Long.MAX_VALUE.
   */
  public long getDependencySlack(@NotNull Node node) {
    GanttSchedule schedule = mySchedule.getValidSchedule(node);
    if (schedule == null) return Long.MAX_VALUE;
    long finish = schedule.getFinish(myAxis);
    Direction forward = myAxis.forward();
    return Math.min(slack(node, finish, node.getFinishToStart(forward), s -> s.getStart(myAxis)),
      slack(node, finish, node.getFinishToFinish(forward), s -> s.getFinish(myAxis)));
  }

  /** Working time from {@code from} to {@code to} along the axis, in the node's calendar. */
  long diff(@NotNull Node node, long from, long to) {
    return myAxis.diff(node.getCalendarScheduler(), from, to).toMillis();
  }

  private long slack(@NotNull Node node, long from, @NotNull Set<NodeDependency> dependents,
                     @NotNull ToLongFunction<GanttSchedule> dependentEdge) {
    long slack = Long.MAX_VALUE;
    for (NodeDependency dependency : dependents) {
      GanttSchedule dependentSchedule = mySchedule.getValidSchedule(dependency.getNode());
      if (dependentSchedule == null) continue;
      long to = dependentEdge.applyAsLong(dependentSchedule);
      long gap = myFallbackSchedulerEnabler.withFallbackEnabled(n -> diff(n, from, to)).apply(node);
      // The lag is taken off the gap, and the result can go negative: a gap of 8 hours with 10
      // hours of lag gives minus 2 hours.
      slack = Math.min(slack, gap - dependency.getLagTime());
    }
    return slack;
  }
}
