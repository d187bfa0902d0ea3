/*
 * Keeps the cycles that cycle checking has blocked, each one a set of edges. getBlocked merges all
 * of them and reverses each edge for the backward direction.
 */
package com.almworks.structure.gantt.graph.basic;

import com.almworks.structure.gantt.graph.Direction;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class EdgeCycles {

  private final Collection<Set<Edge>> myCycles = Lists.newArrayList();

  @NotNull
  public Set<Edge> getBlocked(Direction direction) {
    return myCycles.stream().flatMap(Collection::stream).map(e -> direction.isForward() ? e : e.reverse())
            .collect(Collectors.toSet());
  }

  void block(Set<Edge> cycle) {
    myCycles.add(cycle);
  }

  /**
   * Drops every cycle that has any edge whose source or target row is among the given rows, which
   * frees that cycle's other edges too.
   */
  void unblock(Set<Long> rows) {
    List<Set<Edge>> filtered = myCycles.stream()
            .filter(cycle -> cycle.stream()
                    .noneMatch(e -> rows.contains(e.getSource().getRowId()) || rows.contains(e.getTarget().getRowId())))
            .collect(Collectors.toList());
    myCycles.clear();
    myCycles.addAll(filtered);
  }

}
