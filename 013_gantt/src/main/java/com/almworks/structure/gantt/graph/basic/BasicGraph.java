/*
 * Keeps a graph of BasicNode rows joined by typed Edge objects, indexing nodes by row id and by
 * identity and storing each edge twice: as added in the forward map, and reversed in the backward
 * map, each keyed by its own source. Edges found in cycles are marked blocked in EdgeCycles
 * instead of being removed, and the non-blocked getters subtract them. Nodes and edges are added
 * through package-private builder methods that return this for chaining, and removeNode strips
 * every edge touching the node's flattened members.
 */
package com.almworks.structure.gantt.graph.basic;

import com.almworks.integers.LongChainHashSet;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.integers.LongSet;
import com.almworks.integers.WritableLongSet;
import com.almworks.structure.gantt.graph.Direction;
import com.almworks.structure.gantt.storage.id.GanttId;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BasicGraph {
  /**
   * LinkedHashMap keeps insertion order; adding a node with a row id already present replaces the
   * earlier node here.
   */
  private final Map<Long, BasicNode> myNodes = Maps.newLinkedHashMap();
  /**
   * Several nodes can share one identity, so getUniqueItemsCount counts distinct identities, not
   * nodes.
   */
  private final SetMultimap<GanttId, BasicNode> myIdentityMap = LinkedHashMultimap.create();
  private final SetMultimap<BasicNode, Edge> myForwardEdgesMap = LinkedHashMultimap.create();
  private final SetMultimap<BasicNode, Edge> myBackwardEdgesMap = LinkedHashMultimap.create();
  private final EdgeCycles myCycles = new EdgeCycles();

  BasicGraph() {}

  public Collection<BasicNode> getNodes() {
    return myNodes.values();
  }

  public Set<Edge> getEdges(Direction direction) {
    // Returns a fresh copy in the order edges were added, so callers can change it without
    // touching the maps.
    return Sets.newLinkedHashSet(direction.isForward() ? myForwardEdgesMap.values() : myBackwardEdgesMap.values());
  }

  public Set<Edge> getBlockedEdges(Direction direction) {
    return Sets.newLinkedHashSet(myCycles.getBlocked(direction));
  }

  public Set<Edge> getNonBlockedEdges(Direction direction) {
    // Sets.difference gives an unmodifiable view rather than a copy.
    return Sets.difference(getEdges(direction), myCycles.getBlocked(direction));
  }

  Set<Edge> getNonBlockedEdges(BasicNode source, Direction direction) {
    return Sets.difference(getEdges(source, direction), myCycles.getBlocked(direction));
  }

  @Nullable
  public BasicNode getByRowId(long rowId) {
    return myNodes.get(rowId);
  }

  Set<BasicNode> getByIdentity(GanttId identity) {
    return myIdentityMap.get(identity);
  }

  public int getUniqueItemsCount() {
    return myIdentityMap.keySet().size();
  }

  BasicGraph withNodes(Collection<BasicNode> nodes) {
    nodes.forEach(this::withNode);
    return this;
  }

  BasicGraph withNode(BasicNode node) {
    myNodes.put(node.getRowId(), node);
    myIdentityMap.put(node.getIdentity(), node);
    return this;
  }

  BasicGraph memberLinked(BasicNode node, GroupWrap groupWrap) {
    // Adds two edges: GROUP_START from the group's member anchor to the node's member anchor, and
    // AGGREGATE from the node's aggregate back to the group's aggregate.
    return linked(EdgeType.GROUP_START, groupWrap.memberAnchor(), node.memberAnchor())
      .linked(EdgeType.AGGREGATE, node.aggregate(), groupWrap.aggregate());
  }

  BasicGraph linked(@NotNull EdgeType type, @NotNull BasicNode source, @NotNull BasicNode destination) {
    // Structural edge with no link types, zero lag and the default-lag flag off.
    return linked(type, Collections.emptySet(), 0, false, source, destination);
  }

  BasicGraph linked(@NotNull EdgeType type, Set<ItemIdentity> linkTypeIds, long lagTime, boolean isDefaultLagTime,
    @NotNull BasicNode source, @NotNull BasicNode destination)
  {
    Edge edge = Edge.Factory.of(type, source, destination, linkTypeIds, lagTime, isDefaultLagTime);
    // The reversed copy is keyed by its own source, so getEdges(BACKWARD) walks the reversed
    // edges.
    Edge inverted = edge.reverse();
    myForwardEdgesMap.put(edge.getSource(), edge);
    myBackwardEdgesMap.put(inverted.getSource(), inverted);
    return this;
  }

  public void accept(CycleChecker checker, Set<Long> rows) {
    checker.incrementalCheck(rows);
  }

  LongSet removeNode(BasicNode node) {
    WritableLongSet affectedByGroupLinks = new LongChainHashSet();
    // Only AGGREGATE, GROUP_START and EXTRA_GROUP_START edges report their target row. They are
    // taken from both maps, so the caller learns which rows lost a group link.
    java.util.function.Consumer<Edge> addAffectedIfGroup = edge -> {
      if (edge.getType() == EdgeType.AGGREGATE ||
          edge.getType() == EdgeType.GROUP_START ||
          edge.getType() == EdgeType.EXTRA_GROUP_START) {
        affectedByGroupLinks.add(edge.getTarget().getRowId());
      }
    };
    removeAllEdges(node).forEach(addAffectedIfGroup);
    // Removing through the get view drops the mapping, and the identity key disappears once its
    // last node is gone, which lowers getUniqueItemsCount. Only this node leaves myNodes; other
    // members of flatten lose their edges but stay registered.
    myIdentityMap.get(node.getIdentity()).remove(node);
    myNodes.remove(node.getRowId());
    return affectedByGroupLinks;
  }

  void block(Set<Edge> edges) {
    myCycles.block(edges);
  }

  void unblock(Set<Long> rows) {
    myCycles.unblock(rows);
  }

  private Set<Edge> getEdges(BasicNode source, Direction direction) {
    return direction.isForward() ? myForwardEdgesMap.get(source) : myBackwardEdgesMap.get(source);
  }

  private Set<Edge> removeAllEdges(BasicNode node) {
    Collection<BasicNode> flatten = node.flatten();
    Set<Edge> forwardEdges = removeAllEdges(flatten, myForwardEdgesMap);
    Set<Edge> backwardEdges = removeAllEdges(flatten, myBackwardEdgesMap);
    return Sets.union(forwardEdges, backwardEdges);
  }

  private Set<Edge> removeAllEdges(Collection<BasicNode> nodes, SetMultimap<BasicNode, Edge> nodeToEdges) {
    // Matching edges are gathered first and removed afterwards, because removing while streaming
    // values() would modify the multimap during iteration. Each edge is removed under its source
    // key, matching how linked stores it.
    Set<Edge> toRemove = nodeToEdges.values().stream().filter(e -> nodes.contains(e.getSource()) || nodes.contains(e.getTarget())
    ).collect(Collectors.toSet());
    toRemove.forEach(e -> nodeToEdges.remove(e.getSource(), e));
    return toRemove;
  }
}
