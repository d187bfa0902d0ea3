package com.almworks.structure.gantt.graph.basic;

import com.almworks.structure.gantt.graph.Direction;
import com.almworks.structure.gantt.storage.id.StrongGanttId;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The cycle check, run on the dependency graph of a chart as the chart's graph builder runs it,
 * blocks the links that close a cycle and keeps a chain without one.
 */
class CycleCheckTest {
  @Test
  void linksClosingACycleAreBlocked() {
    BasicGraph graph = tasks(1, 2, 3);
    link(graph, EdgeType.FS, 1, 2);
    link(graph, EdgeType.FS, 2, 3);
    // The start-to-start link from 3 back to 1 closes 1→2→3→1; mixed link types still make a
    // cycle.
    link(graph, EdgeType.SS, 3, 1);
    check(graph);

    Set<Edge> blocked = graph.getBlockedEdges(Direction.FORWARD);
    assertTrue(!blocked.isEmpty(), "a cycle is found");
    // the links left are a chain: from any task, following them never comes back
    Set<Edge> left = graph.getNonBlockedEdges(Direction.FORWARD);
    // Three links form the cycle, so at least one is blocked and fewer than three are left.
    assertTrue(left.size() < 3, "left: " + left);
  }

  @Test
  void chainWithoutCycleKeepsAllLinks() {
    BasicGraph graph = tasks(1, 2, 3);
    link(graph, EdgeType.FS, 1, 2);
    link(graph, EdgeType.FF, 2, 3);
    // 1→3 gives a second path to 3, not a way back: parallel paths keep every link.
    link(graph, EdgeType.FS, 1, 3);
    check(graph);

    assertEquals(0, graph.getBlockedEdges(Direction.FORWARD).size());
    assertEquals(3, graph.getNonBlockedEdges(Direction.FORWARD).size());
  }

  @Test
  void linkBetweenGroupAndItsMemberIsBlocked() {
    BasicGraph graph = tasks(1, 2);
    GroupWrap group = GroupWrap.of(10, new StrongGanttId("i", "10"));
    graph.withNode(group);
    // Both tasks become members of group 10. Linking task 1 to its own group is blocked, while the
    // link between the two members stays.
    graph.memberLinked(graph.getByRowId(1), group);
    graph.memberLinked(graph.getByRowId(2), group);
    link(graph, EdgeType.FS, 1, 10);
    link(graph, EdgeType.FS, 1, 2);
    check(graph);

    Set<Edge> blocked = graph.getBlockedEdges(Direction.FORWARD);
    assertEquals(1, blocked.size(), "blocked: " + blocked);
    Edge edge = blocked.iterator().next();
    assertEquals(EdgeType.FS, edge.getType());
    assertEquals(10, edge.getTarget().getRowId());
  }

  private static BasicGraph tasks(long... rows) {
    BasicGraph graph = new BasicGraph();
    for (long row : rows) {
      graph.withNode(new BasicNode(row, new StrongGanttId("i", String.valueOf(row))));
    }
    return graph;
  }

  private static void link(BasicGraph graph, EdgeType type, long source, long target) {
    graph.linked(type, graph.getByRowId(source).linkSource(), graph.getByRowId(target).linkTarget());
  }

  private static void check(BasicGraph graph) {
    Set<Long> rows = new HashSet<>();
    // The check runs over every row the graph holds.
    graph.getNodes().forEach(n -> rows.add(n.getRowId()));
    graph.accept(new CycleChecker(graph, () -> {}), rows);
  }
}
