package com.almworks.jira.structure.forest.gfs.manual;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntIterator;
import com.almworks.integers.IntOpenHashSet;
import com.almworks.integers.IntSet;
import com.almworks.integers.wrappers.IntIntHppcOpenHashMap;
import com.almworks.integers.wrappers.IntObjHppcOpenHashMap;
import com.almworks.jira.structure.api.util.StructureUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

/**
 * Directed edge between integer node ids. The weight is carried along but not read by the circuit
 * search here.
 */
final class Edge {

  final int from;
  final int to;
  final int weight;

  Edge(int from, int to, int weight) {
    this.from = from;
    this.to = to;
    this.weight = weight;
  }

  @Override
  public String toString() {
    return from + "->" + to + ":" + weight;
  }

  /**
   * Enumerate all simple (not self-intersecting) circuits in the given graph, using
   * Johnson's algorithm on each strongly connected component.
   * @param circuitSink a consumer of enumerated circuits
   */
  static void enumerateCircuits(List<Edge> edges, Consumer<List<Edge>> circuitSink) {
    // Circuits never cross strongly connected components, so each one is searched on its own.
    // Components without an internal edge are never returned.
    for (List<Edge> scc : getStronglyConnectedComponents(edges)) {
      enumerateCircuits(adjacencyMap(scc, true), circuitSink);
    }
  }

  private static List<List<Edge>> getStronglyConnectedComponents(List<Edge> edges) {
    // Kosaraju's algorithm

    // stage 1: list the vertices in reverse order of DFS completion
    final IntObjHppcOpenHashMap<List<Edge>> fgraph = adjacencyMap(edges, true);
    final IntOpenHashSet visited = new IntOpenHashSet();
    final IntArray list = new IntArray();
    final IntConsumer visit = new IntConsumer() {
      @Override
      public void accept(int node) {
        // include is true only on first insertion, so each node is finished once. The recursion
        // depth grows with path length.
        if (visited.include(node)) {
          List<Edge> es = fgraph.get(node);
          if (es != null) {
            for (Edge e : es) {
              accept(e.to);
            }
          }
          list.add(node);
        }
      }
    };
    // Only nodes with outgoing edges start a search; sinks are reached through edges and still get
    // listed.
    for (IntIterator it : fgraph.keysIterator()) {
      visit.accept(it.value());
    }
    list.reverse();

    // stage 2: in that order, assign every vertex reachable in the reverse graph to the SCC of its root
    final IntObjHppcOpenHashMap<List<Edge>> rgraph = adjacencyMap(edges, false);
    final IntIntHppcOpenHashMap sccs = new IntIntHppcOpenHashMap();
    final IntBiConsumer assign = new IntBiConsumer() {
      @Override
      public void accept(int node, int root) {
        // Roots are taken in decreasing finish order, so the first root to reach a node in the
        // reverse graph is the root of that node's component.
        if (!sccs.containsKey(node)) {
          sccs.put(node, root);
          List<Edge> es = rgraph.get(node);
          if (es != null) {
            for (Edge e : es) {
              accept(e.from, root);
            }
          }
        }
      }
    };
    for (IntIterator it : list) {
      // The root's node id is used as the component id.
      assign.accept(it.value(), it.value());
    }

    // return SCCs that contain at least one circuit
    final IntObjHppcOpenHashMap<List<Edge>> result = new IntObjHppcOpenHashMap<>();
    for (Edge edge : edges) {
      final int scc = sccs.get(edge.from);
      // Every endpoint was listed in stage 1, so both lookups hit. A self-loop always matches, so
      // a lone node with a self-loop forms its own component.
      if (scc == sccs.get(edge.to)) {
        if (result.containsKey(scc)) {
          // lget returns the value found by the preceding containsKey, so nothing may run between
          // them.
          result.lget().add(edge);
        } else {
          result.put(scc, new ArrayList<>(Collections.singletonList(edge)));
        }
      }
    }
    return new ArrayList<>(result.values());
  }

  /**
   * Johnson's algorithm: for each root, in ascending order, enumerates the circuits through the root
   * that contain only nodes not less than the root. Self-loops are reported as circuits as well.
   */
  private static void enumerateCircuits(IntObjHppcOpenHashMap<List<Edge>> graph, Consumer<List<Edge>> circuitSink) {

    // DFS backtracking stack
    final LinkedList<Edge> stack = new LinkedList<>();

    // blocked vertices and the vertices to unblock together with them
    final IntOpenHashSet blockedSet = new IntOpenHashSet();
    final IntObjHppcOpenHashMap<IntOpenHashSet> blockedMap = new IntObjHppcOpenHashMap<>();

    /*
    DFS from the root over nodes with ids >= root. A path leading back to the root is a circuit.
     */
    final EdgeNodeBooleanProcedure circuit = new EdgeNodeBooleanProcedure() {
      @Override
      public boolean apply(Edge edge, int root) {
        boolean circuitFound = false;
        final int node = edge.to;
        stack.push(edge);
        blockedSet.add(node);
        // Only nodes not less than the root are followed. Circuits through smaller nodes were
        // already reported from their own root and would otherwise repeat.
        final List<Edge> edges = StructureUtil.nnv(graph.get(node), Collections.<Edge>emptyList()).stream()
          .filter(edgeCandidate -> edgeCandidate.from >= root && edgeCandidate.to >= root)
          .collect(Collectors.toList());
        for (Edge e : edges) {
          if (e.to == root) {
            List<Edge> circuit = new ArrayList<>(Collections.singletonList(e));
            // push adds at the head, so the stack runs from the latest edge back to the start
            // edge. For root 1 and path 1->2->3->1, the circuit is [3->1, 2->3, 1->2].
            circuit.addAll(stack.subList(0, stack.size() - 1));  // omitting the synthetic start edge
            circuitSink.accept(circuit);
            circuitFound = true;
          } else if (!blockedSet.contains(e.to) && apply(e, root)) {
            circuitFound = true;
          }
        }
        if (circuitFound) {  // backtrack and unblock
          // A node on a found circuit is unblocked at once so other paths may pass through it
          // again.
          unblock(node);
        } else {  // unblock this node once any of its successors gets unblocked
          // A node with no circuit stays blocked until one of its successors is unblocked. This
          // avoids re-exploring dead ends.
          for (Edge e : edges) {
            if (blockedMap.containsKey(e.to)) {
              blockedMap.lget().add(node);
            } else {
              blockedMap.put(e.to, IntOpenHashSet.createFrom(new int[] { node }));
            }
          }
        }
        stack.pop();
        return circuitFound;
      }

      // unblocks the node and, transitively, the nodes waiting for it
      private void unblock(int node) {
        // Worklist instead of recursion; blockedMap entries are removed as they are processed, so
        // each waiting set is expanded once.
        final IntArray removing = IntArray.create(new int[] { node });
        for (int i = 0; i < removing.size(); i++) {
          node = removing.get(i);
          blockedSet.remove(node);
          final IntOpenHashSet more = blockedMap.remove(node);
          if (more != null) {
            removing.addAll((IntSet) more);
          }
        }
      }
    };
    final IntArray roots = IntArray.copy(graph.keysIterator());
    // Roots ascend, which the node filter above relies on. Only nodes with outgoing edges become
    // roots.
    roots.sortUnique();
    for (IntIterator it : roots) {
      // Blocking state is only valid for one root and must be cleared before the next.
      stack.clear();
      blockedSet.clear();
      blockedMap.clear();
      final int root = it.value();
      // Synthetic start edge so the root itself is pushed and blocked. It is always the bottom of
      // the stack and is left out of reported circuits.
      circuit.apply(new Edge(Integer.MIN_VALUE, root, Integer.MIN_VALUE), root);
    }
  }

  private static IntObjHppcOpenHashMap<List<Edge>> adjacencyMap(List<Edge> edges, boolean forward) {
    final IntObjHppcOpenHashMap<List<Edge>> map = new IntObjHppcOpenHashMap<>();
    for (Edge edge : edges) {
      // Forward maps index edges by source, reverse maps by target. Each list keeps input order.
      final int node = forward ? edge.from : edge.to;
      if (map.containsKey(node)) {
        map.lget().add(edge);
      } else {
        map.put(node, new ArrayList<>(Collections.singletonList(edge)));
      }
    }
    return map;
  }

  interface EdgeNodeBooleanProcedure {
    boolean apply(Edge edge, int root);
  }

  interface IntBiConsumer {
    void accept(int node, int root);
  }
}
