/*
 * Builds a GraphScheduler for a given graph. The factory holds the collaborators that every
 * scheduler it creates shares, and each createScheduler call joins them with that call's graph,
 * fallback enabler and constraint into a new GraphSchedulerImpl. The factory keeps no state from
 * one graph to the next, so each call returns a fresh scheduler.
 */
package com.almworks.structure.gantt.scheduling;

import com.almworks.structure.gantt.GanttInterruptionWatcher;
import com.almworks.structure.gantt.SchedulingConstraint;
import com.almworks.structure.gantt.calendar.DurationMeasurer;
import com.almworks.structure.gantt.config.GanttServiceProvider;
import com.almworks.structure.gantt.estimate.storypoint.StoryPointValueRangeFactory;
import com.almworks.structure.gantt.graph.GanttGraph;
import com.almworks.structure.gantt.services.ResolutionProvider;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class GraphSchedulerFactoryImpl implements GraphSchedulerFactory {
  private final DurationMeasurer myDurationMeasurer;
  /**
   * Stored as the caller's own map, not a copy, so any later change to it is visible to schedulers
   * created after that change.
   */
  private final Map<Long, Set<ConflictType>> myIgnoredConflicts;
  private final ResolutionProvider myResolutionProvider;
  private final GanttServiceProvider myServiceProvider;
  private final StoryPointValueRangeFactory myStoryPointValueRangeFactory;
  private final GanttInterruptionWatcher myInterruptionWatcher;

  public GraphSchedulerFactoryImpl(DurationMeasurer durationMeasurer, Map<Long, Set<ConflictType>> ignoredConflicts,
                                   ResolutionProvider resolutionProvider,
                                   GanttServiceProvider serviceProvider,
                                   StoryPointValueRangeFactory storyPointValueRangeFactory,
                                   GanttInterruptionWatcher interruptionWatcher) {
    myDurationMeasurer = durationMeasurer;
    myIgnoredConflicts = ignoredConflicts;
    myResolutionProvider = resolutionProvider;
    myServiceProvider = serviceProvider;
    myStoryPointValueRangeFactory = storyPointValueRangeFactory;
    myInterruptionWatcher = interruptionWatcher;
  }

  @Override
  @NotNull
  public GraphScheduler createScheduler(GanttGraph graph, FallbackSchedulerEnabler fallbackEnabler,
                                        final SchedulingConstraint schedulingConstraint) {
    // The constraint goes in twice, once whole and once as its scheduling direction, so a null
    // constraint fails here with a NullPointerException before any scheduler exists.
    return new GraphSchedulerImpl(graph, schedulingConstraint, myDurationMeasurer, schedulingConstraint.getSchedulingDirection(), myIgnoredConflicts,
      fallbackEnabler, myResolutionProvider, myServiceProvider, myStoryPointValueRangeFactory, myInterruptionWatcher);
  }
}
