package com.almworks.structure.gantt.scheduling;

import com.almworks.structure.gantt.ScheduledGraph;
import com.almworks.structure.gantt.graph.Node;
import com.almworks.structure.gantt.leveling.ResourceLeveling;

import java.util.Collection;
import java.util.function.LongFunction;

import org.jetbrains.annotations.NotNull;

/**
 * Computes a ScheduledGraph from node durations, dependency logic and calculation settings.
 */
public interface GraphScheduler {
  /**
   * Schedules all nodes in the graph based on their durations, logic and calculation settings and
   * returns a {@link ScheduledGraph} that holds all calculated data
   *
   * @return calculated schedule
   */
  @NotNull
  ScheduledGraph schedule(@NotNull LongFunction<Long> resourceAvailability);

  /**
   * Schedules with the empty resource availability provider from ResourceLeveling.
   */
  @NotNull
  default ScheduledGraph schedule() {
    return schedule(ResourceLeveling.emptyProvider());
  }

  /**
   * Schedules only a given subset of nodes. Use it when you changed several nodes and want to re-schedule only
   * them (everything else is empty) and produced graph to combine with some pre-calculated and stored schedule.
   * @return calculated schedule without non-included
   * nodes' schedule information
   */
  @NotNull
  ScheduledGraph scheduleNodes(@NotNull Collection<Node> nodes, @NotNull LongFunction<Long> resourceAvailability);
}
