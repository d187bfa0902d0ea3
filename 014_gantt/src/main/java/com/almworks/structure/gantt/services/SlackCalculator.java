/*
 * Computes free, total and finish-dependency slack for every node of a Gantt graph from a straight
 * and a reverse schedule. calculate first stores each node's total slack by row id, then builds
 * one SlackInfo per node from FreeSlackCalculator's free and dependency slack plus that stored
 * total. Total slack is the straight-to-reverse finish difference, capped by the straight
 * schedule's constraint slack, and Long.MAX_VALUE for resolved rows or nodes missing a valid
 * schedule in either direction.
 */
package com.almworks.structure.gantt.services;

import com.almworks.structure.gantt.ScheduledGraph;
import com.almworks.structure.gantt.graph.GanttGraph;
import com.almworks.structure.gantt.graph.Node;
import com.almworks.structure.gantt.scheduling.FallbackSchedulerEnabler;
import com.almworks.structure.gantt.scheduling.GanttSchedule;
import com.almworks.structure.gantt.scheduling.TimeAxis;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class SlackCalculator {
  private final GanttGraph myGraph;
  private final TimeAxis myAxis;
  private final FallbackSchedulerEnabler myFallbackSchedulerEnabler;
  private final ResolutionProvider myResolutionProvider;
  private final ScheduledGraph myStraightSchedule;
  private final ScheduledGraph myReverseSchedule;
  /**
   * Keyed by row id and never cleared, so a second calculate overwrites entries rather than
   * starting empty.
   */
  private final Map<Long, Long> myTotalSlacks = Maps.newHashMap();
  private final FreeSlackCalculator myFreeSlackCalculator;

  public SlackCalculator(@NotNull GanttGraph graph,
                         @NotNull TimeAxis axis,
                         ScheduledGraph straightSchedule,
                         ScheduledGraph reverseSchedule,
                         FallbackSchedulerEnabler fallbackSchedulerEnabler,
                         ResolutionProvider resolutionProvider)
  {
    myGraph = graph;
    myAxis = axis;
    myStraightSchedule = straightSchedule;
    myReverseSchedule = reverseSchedule;
    myFallbackSchedulerEnabler = fallbackSchedulerEnabler;
    myResolutionProvider = resolutionProvider;
    myFreeSlackCalculator = new FreeSlackCalculator(axis, straightSchedule, fallbackSchedulerEnabler);
  }

  @NotNull
  public Map<Node, SlackInfo> calculate() {
    // Total slacks are filled in a separate pass first because the collector below reads them back
    // from the map.
    myGraph.getNodes().forEach(n -> myTotalSlacks.put(n.getRowId(), calcTotalSlack(n)));
    return myGraph.getNodes()
      .stream()
      .collect(Collectors.toMap(Function.identity(), n -> new SlackInfo(
        myFreeSlackCalculator.getFreeSlack(n),
        myTotalSlacks.get(n.getRowId()),
        myFreeSlackCalculator.getDependencySlack(n)
      )));
  }

  /**
   * The result is the smaller of the two limits: a diff of 5 with a constraint slack of 3 gives 3,
   * and with no constraint slack it is just 5.
   */
  private long calcTotalSlack(@NotNull Node n) {
    if (myResolutionProvider.isResolved(n.getRowId())) return Long.MAX_VALUE; // resolved nodes get unlimited slack
    long diff = getDiff(n);

    Long constraintSlack = myStraightSchedule.getConstraintSlack(n);
    return constraintSlack == null
        ? diff
        : Math.min(constraintSlack, diff);
  }

  private long getDiff(@NotNull Node n) {
    GanttSchedule straightSchedule = myStraightSchedule.getValidSchedules().get(n);
    GanttSchedule reverseSchedule = myReverseSchedule.getValidSchedules().get(n);

    // Without a valid schedule in both directions the slack counts as unlimited; otherwise
    // FreeSlackCalculator.diff compares the two finishes on the axis, run through a function
    // wrapped by withFallbackEnabled.
    return straightSchedule == null || reverseSchedule == null
        ? Long.MAX_VALUE
        : myFallbackSchedulerEnabler.withFallbackEnabled(node -> myFreeSlackCalculator.diff(
          node,
          straightSchedule.getFinish(myAxis),
          reverseSchedule.getFinish(myAxis)
        )).apply(n);
  }

  /**
   * Immutable result per node; the private constructor means only calculate creates it.
   */
  public static final class SlackInfo {
    private final long myFreeSlack;
    private final long myTotalSlack;
    private final long mySlackByFinishDependencies;

    private SlackInfo(long freeSlack, long totalSlack, long slackByFinishDependencies) {
      myFreeSlack = freeSlack;
      myTotalSlack = totalSlack;
      mySlackByFinishDependencies = slackByFinishDependencies;
    }

    public long getFreeSlack() {
      return myFreeSlack;
    }

    public long getTotalSlack() {
      return myTotalSlack;
    }

    public long getSlackByFinishDependencies() {
      return mySlackByFinishDependencies;
    }
  }
}
