/*
 * Holds the scheduling graph's nodes, keyed by row id, and the set of blocked forward edges.
 * GraphBuilder fills it through the package-private add methods. The getters hand out the internal
 * collections themselves.
 */
package com.almworks.structure.gantt.graph;

import com.almworks.structure.gantt.graph.basic.Edge;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GanttGraph {
  private final Map<Long, Node> myNodes = Maps.newHashMap();
  private final Set<Edge> myBlocked = Sets.newHashSet();

  @Nullable
  public Node get(long rowId) {
    return myNodes.get(rowId);
  }

  @NotNull
  public Collection<Node> getNodes() {
    return myNodes.values();
  }

  void add(@NotNull Node node) {
    // A later node with the same row id replaces the earlier one in the map.
    myNodes.put(node.getRowId(), node);
  }

  void addBlocked(@NotNull Collection<Edge> blocked) {
    myBlocked.addAll(blocked);
  }

  @NotNull
  public Collection<Edge> getBlocked() {
    return myBlocked;
  }

  @Override
  public String toString() {
    return "GanttGraph{" +
      "myNodes=" + myNodes +
      '}';
  }
}
