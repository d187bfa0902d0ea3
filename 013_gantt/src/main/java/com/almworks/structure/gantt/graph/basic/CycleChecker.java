/*
 * Finds and breaks dependency cycles in a BasicGraph by blocking edges. incrementalCheck unblocks
 * the cycles that touch the given rows, then searches from their nodes backward and then forward.
 * Each search is an iterative depth-first walk over non-blocked edges. When it finds a cycle, it
 * blocks that cycle's removable edges and restarts the scan from the first start node, keeping the
 * nodes already fully explored. The interruption watcher is polled on each pass and each stack
 * step, so a long search can be stopped.
 */
package com.almworks.structure.gantt.graph.basic;

import com.almworks.structure.gantt.GanttInterruptionWatcher;
import com.almworks.structure.gantt.graph.Direction;
import com.atlassian.fugue.Either;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CycleChecker {
  private static final Logger logger = LoggerFactory.getLogger(CycleChecker.class);

  private final BasicGraph myGraph;
  private final GanttInterruptionWatcher myInterruptionWatcher;

  public CycleChecker(BasicGraph graph, GanttInterruptionWatcher interruptionWatcher) {
    myGraph = graph;
    myInterruptionWatcher = interruptionWatcher;
  }

  /**
   * Unblocking first lets the rows' edges be re-examined; any cycle that still exists is blocked
   * again by the search.
   */
  void incrementalCheck(Set<Long> rows) {
    myGraph.unblock(rows);
    Set<BasicNode> nodes = BasicNode.flatten(rows.stream().map(myGraph::getByRowId).filter(Objects::nonNull)).collect(Collectors.toSet());
    check(nodes);
  }

  private void check(Set<BasicNode> nodes) {
    check(Direction.BACKWARD, nodes);
    check(Direction.FORWARD, nodes);
  }


  /**
   * Repeats passes over the start nodes until one pass finds no cycle. visited persists across
   * restarts, so a restart skips nodes already fully explored.
   */
  private void check(Direction direction, Collection<BasicNode> nodes) {
    if (logger.isTraceEnabled()) logger.trace(">> Checking cycles " + direction);
    boolean finished = false;

    Set<BasicNode> visited = Sets.newHashSet();
    while (!finished) {
      myInterruptionWatcher.checkInterrupted();
      finished = true;
      Iterator<BasicNode> iterator = nodes.iterator();
      boolean restart = false;
      while (iterator.hasNext() && !restart) {
        BasicNode node = iterator.next();
        if (visited.contains(node)) continue;
        if (logger.isTraceEnabled()) {
          logger.trace("Node: " + node);
        }
        // A synthetic self-edge of a non-removable type seeds the walk. It is pushed directly and
        // never added to connectedEdges, so it can never appear in a reported cycle.
        Edge firstEdge = Edge.Factory.of(EdgeType.GROUP_START, node, node);
        if (!check(firstEdge, visited, Sets.newHashSet(node), direction)) {
          if (logger.isDebugEnabled()) logger.debug("Restarting cycles search...");
          finished = false;
          restart = true;
        }
      }
    }
  }

  /**
   * The stack holds two kinds of task: a left is an edge still to follow, and a right is a marker
   * meaning that edge's target is finished. connected holds the nodes on the current path and
   * connectedEdges the path's edges in order. Returns false right after blocking one cycle.
   */
  private boolean check(Edge fistEdge, Set<BasicNode> visited, Set<BasicNode> connected, Direction direction) {
    Deque<Either<Edge, Edge>> stack = new ArrayDeque<>();
    Set<Edge> connectedEdges = Sets.newLinkedHashSet();
    pushNodeToCheck(fistEdge, direction, stack);
    while (!stack.isEmpty()) {
      myInterruptionWatcher.checkInterrupted();
      Either<Edge, Edge> task = stack.pop();
      if (task.isRight()) {
        // Post-order step: the target leaves the current path and becomes visited, so later walks
        // stop at it.
        Edge edgeToApprove = task.right().get();
        BasicNode nodeToApprove = edgeToApprove.getTarget();
        connected.remove(nodeToApprove);
        visited.add(nodeToApprove);
        connectedEdges.remove(edgeToApprove);
        if (logger.isTraceEnabled()) {
          logger.trace("Connected - : " + connected + '\n');
        }
        continue;
      }
      Edge e = task.left().get();
      if (logger.isTraceEnabled()) {
        logger.trace("Analyzing edge: " + e);
      }
      BasicNode nodeToCheck = e.getTarget();
      if (visited.contains(nodeToCheck)) continue;
      // The closing edge is recorded before the check, so getCycle includes it.
      connectedEdges.add(e);
      // Reaching a node already on the path closes a cycle. Example: with path edges A→B and B→C,
      // the edge C→A finds A in connected.
      if (!connected.add(nodeToCheck)) {
        List<Edge> cycle = getCycle(connectedEdges, nodeToCheck);
        Collection<Edge> blocked = breakCycle(cycle, direction);
        if (logger.isDebugEnabled()) {
          logger.debug("Found a cycle: " + connected + " << " + nodeToCheck);
          logger.debug("Blocked edges: " + blocked);
        }
        return false;
      } else {
        if (logger.isTraceEnabled()) {
          logger.trace("Connected + : " + connected + '\n');
        }
      }
      pushNodeToCheck(e, direction, stack);
    }
    return true;
  }

  /**
   * Returns the path edges from the first one leaving node onward; for the path A→B, B→C, C→A and
   * node A, that is all three.
   */
  private List<Edge> getCycle(Iterable<Edge> connectedEdges, BasicNode node) {
    boolean start = false;
    List<Edge> cycle = Lists.newArrayList();
    for (Edge e: connectedEdges) {
      start |= node.equals(e.getSource());
      if (start) {
        cycle.add(e);
      }
    }
    return cycle;
  }

  /**
   * The right marker goes beneath the outgoing edges, so it pops only after they and everything
   * they lead to have been processed.
   */
  private void pushNodeToCheck(Edge edge, Direction direction, Deque<Either<Edge, Edge>> stack) {
    stack.push(Either.right(edge));
    BasicNode nextNode = edge.getTarget();
    getEdges(nextNode, direction).forEach(e -> {
      stack.push(Either.left(e));
    });
  }

  /**
   * Blocked edges are excluded here, which is what stops a blocked cycle from being found again.
   */
  private Stream<Edge> getEdges(BasicNode source, Direction direction) {
    Set<Edge> diff = myGraph.getNonBlockedEdges(source, direction);
    // Higher priority edges first
    return diff.stream().sorted(Comparator.comparingInt(e -> -e.getType().getPriority()));
  }

  /**
   * Only removable edges are blocked, and in the backward direction each is reversed into its
   * forward form. A cycle made only of GROUP_START and AGGREGATE edges cannot be broken and
   * throws.
   */
  private Collection<Edge> breakCycle(List<Edge> edgesToBlock, Direction direction) {
    Set<Edge> cycle = edgesToBlock.stream().filter(Edge::isRemovable).map(e -> direction.isForward() ? e : e.reverse())
            .collect(Collectors.toSet());
    int size = cycle.size();
    if (size == 0) throw new RuntimeException("Cannot break cycle: " + edgesToBlock);
    myGraph.block(cycle);
    return cycle;
  }
}
