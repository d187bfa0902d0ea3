/*
 * Builds or incrementally refreshes a BasicGraph of Gantt nodes and dependency edges from the rows
 * of a GanttAssembly. build makes a fresh graph from every row. update mutates a previous graph:
 * it removes the nodes of touched rows plus everything that removal cascades to, recreates those
 * rows that still exist, then reconnects groups and re-reads dependencies. Both paths run
 * buildNode for each row, which records group membership in myGrouping, then
 * connectGroupsAndMembers, then addDependencies. The result is a BasicGraphUpdate naming rows
 * whose node was rebuilt and rows whose hierarchy or links changed.
 */
package com.almworks.structure.gantt.graph.basic;

import com.almworks.integers.LongChainHashSet;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.WritableLongSet;
import com.almworks.structure.gantt.BarDependency;
import com.almworks.structure.gantt.BarType;
import com.almworks.structure.gantt.RowsInfo;
import com.almworks.structure.gantt.assembly.GanttAssembly;
import com.almworks.structure.gantt.graph.Direction;
import com.almworks.structure.gantt.links.BarDependencyProvider;
import com.almworks.structure.gantt.storage.id.GanttId;
import com.google.common.collect.Sets;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicGraphBuilder {
  private static final Logger logger = LoggerFactory.getLogger(BasicGraphBuilder.class);

  private final GanttAssembly myAssembly;
  private final BarDependencyProvider myLinkProvider;
  private final RowsInfo myRowsInfo;

  /**
   * Linked set, so members are connected to their groups in the order buildNode recorded them.
   */
  private final Set<GroupingInfo> myGrouping = Sets.newLinkedHashSet();
  /**
   * Graph being built or mutated; build or update assigns it first, so the private helpers only
   * work after one of them has started.
   */
  private BasicGraph myGraph;

  public BasicGraphBuilder(GanttAssembly assembly, BarDependencyProvider linkProvider, RowsInfo rowsInfo) {
    myAssembly = assembly;
    myLinkProvider = linkProvider;
    myRowsInfo = rowsInfo;
  }

  /**
   * Example: row 5 changed and sits in group 9. The queue starts as [5]; processing 5 queues 9 and
   * marks it changed, and removing node 5 queues and marks every row removeNode reports. Then 9 is
   * processed the same way. Afterwards only the marked rows still in getAllRowIds are rebuilt.
   */
  public BasicGraphUpdate update(BasicGraph oldGraph) {
    myGraph = oldGraph;

    // Copied into a new set before any node is removed, so the comparison after rebuilding sees
    // the forward edges as they were.
    Set<Edge> oldForwardEdges = Sets.newHashSet(oldGraph.getEdges(Direction.FORWARD));

    // Added, removed and changed rows all lose their current node; only added and changed rows are
    // also marked for rebuilding.
    Set<Long> uniqueToRemove = Sets.newHashSet();
    myRowsInfo.getAddedRowIds().forEach((v) -> uniqueToRemove.add(v.value()));
    myRowsInfo.getRemovedRowIds().forEach((v) -> uniqueToRemove.add(v.value()));
    myRowsInfo.getChangedRowIds().forEach((v) -> uniqueToRemove.add(v.value()));
    WritableLongSet changed = new LongChainHashSet();
    changed.addAll(myRowsInfo.getAddedRowIds());
    changed.addAll(myRowsInfo.getChangedRowIds());
    Set<Long> changedHierarchically = Sets.newHashSet();
    // Breadth-first worklist; a row reached again after its node is gone stops at the null check
    // below, though its group is still queued first.
    Queue<Long> toRemove = new ArrayDeque<>(uniqueToRemove);
    while (!toRemove.isEmpty()) {
      Long rowId = toRemove.poll();
      assert rowId != null;
      // A group id of 0 means no group; otherwise the enclosing group must be rebuilt too, and
      // this repeats for each level of nesting.
      long groupId = myAssembly.getGroup(rowId);
      if (groupId != 0) {
        toRemove.add(groupId);
        changed.add(groupId);
      }
      BasicNode node = myGraph.getByRowId(rowId);
      if (node == null) continue;
      // The rows reported by removeNode are both rebuilt and themselves queued for removal, so the
      // cascade spreads through them.
      LongSet affected = myGraph.removeNode(node);
      changed.addAll(affected);
      affected.forEach(v -> toRemove.add(v.value()));

      // Only rows whose node actually existed reach this point, so a removed or moved row without
      // a node is not reported here.
      if (myRowsInfo.getRemovedRowIds().contains(rowId) || myRowsInfo.getMovedRowIds().contains(rowId))
      changedHierarchically.add(rowId);
    }

    WritableLongSet actualChanged = new LongChainHashSet();
    for (LongIterator it : changed) {
      long rowId = it.value();
      // Cascaded rows that no longer exist, such as removed ones, are dropped; only surviving rows
      // are rebuilt and reported as changed.
      if (!myRowsInfo.getAllRowIds().contains(rowId)) continue;
      actualChanged.add(rowId);
      buildNode(it.value());
    }

    connectGroupsAndMembers();
    addDependencies(actualChanged);
    // An edge present in just one of the old and new sets was added or dropped; every node sharing
    // either endpoint's identity is reported as changed hierarchically.
    for (Edge e: Sets.symmetricDifference(myGraph.getEdges(Direction.FORWARD), oldForwardEdges)) {
      myGraph.getByIdentity(e.getSource().getIdentity()).forEach(n -> changedHierarchically.add(n.getRowId()));
      myGraph.getByIdentity(e.getTarget().getIdentity()).forEach(n -> changedHierarchically.add(n.getRowId()));
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Changed rows: " + actualChanged);
      logger.debug("Changed hierarchically: " + changedHierarchically);
    }
    return new BasicGraphUpdate(myGraph, actualChanged, changedHierarchically);
  }

  /**
   * Full rebuild: every row is reported both as changed and as changed hierarchically.
   */
  public BasicGraphUpdate build() {
    myGraph = new BasicGraph();
    for (LongIterator it: myRowsInfo.getAllRowIds()) {
      buildNode(it.value());
    }
    connectGroupsAndMembers();
    addDependencies(myRowsInfo.getAllRowIds());
    return new BasicGraphUpdate(myGraph, myRowsInfo.getAllRowIds(),
            Sets.newHashSet(myRowsInfo.getAllRowIds().toArray().toList()));
  }

  /**
   * Both the requested rows and the full row set are narrowed to visible typed bars, so the
   * provider is only given such rows.
   */
  private void addDependencies(LongSet rows) {
    LongSet availableRows = filterUnavailableRows(rows);
    LongSet allAvailableRows = filterUnavailableRows(myRowsInfo.getAllRowIds());

    for (BarDependency dependency : myLinkProvider.getDependencies(availableRows, allAvailableRows).values()) {
      BasicNode sourceNodeWrap = myGraph.getByRowId(dependency.getSourceRow());
      BasicNode targetNodeWrap = myGraph.getByRowId(dependency.getTargetRow());

      // linkSource and linkTarget choose which node a dependency attaches to; a missing row node
      // or a null from either skips the dependency with a warning.
      BasicNode source = sourceNodeWrap != null ? sourceNodeWrap.linkSource() : null;
      BasicNode target = targetNodeWrap != null ? targetNodeWrap.linkTarget() : null;

      if (source == null) {
        logger.warn("Dependency source has not been found among the bars: " + dependency);
        continue;
      }
      if (target == null) {
        logger.warn("Dependency target has not been found among the bars: " + dependency);
        continue;
      }
      BarDependency.Type type = dependency.getType();
      // Finish-to-finish and start-to-finish dependencies that end on a group are dropped.
      if (target instanceof GroupNode && (type == BarDependency.Type.FINISH_TO_FINISH ||
              type == BarDependency.Type.START_TO_FINISH)) {
        logger.warn("Ignoring to finish dependency for group " + dependency);
        continue;
      }
      myGraph.linked(EdgeType.of(type), dependency.getLinkTypeIds(), dependency.getLagTime(), dependency.isDefaultLagTime(), source, target);
    }
  }

  /**
   * Links each recorded member to its group node, skipping groups whose row has no node. Every
   * other node with the same identity, the same item shown in another row, gets an
   * EXTRA_GROUP_START edge from the group's member anchor, unless its own anchor is that anchor.
   */
  private void connectGroupsAndMembers() {
    for (GroupingInfo grouping: myGrouping) {
      BasicNode directChild = grouping.getNode();
      // The cast relies on the group row having been built as a GroupWrap, that is, with
      // BarType.GROUP.
      GroupWrap group = (GroupWrap) myGraph.getByRowId(grouping.getGroupId());
      if (group == null) continue;
      myGraph.memberLinked(directChild, group);
      myGraph.getByIdentity(directChild.getIdentity()).stream()
              .filter(n -> n != directChild && n.memberAnchor() != group.memberAnchor())
              .forEach(n -> myGraph.linked(EdgeType.EXTRA_GROUP_START, group.memberAnchor(), n.memberAnchor()));
    }
  }

  /**
   * Rows without an identity get no node. Membership is recorded even before the group's node
   * exists, because groups are connected later in connectGroupsAndMembers.
   */
  private void buildNode(long rowId) {
    GanttId identity = myAssembly.getIdentity(rowId);
    if (identity == null) return;
    BarType type = myAssembly.getType(rowId);
    BasicNode node;
    if (type == BarType.GROUP) {
      node = GroupWrap.of(rowId, identity);
    } else if (type == BarType.TASK || type == BarType.MILESTONE) {
      node = new BasicNode(rowId, identity);
    } else {
      // Any other type, including a null one, fails the whole build.
      throw new IllegalArgumentException("Bar type is not supported: " + type);
    }
    myGraph.withNode(node);
    long groupId = myAssembly.getGroup(rowId);
    if (groupId != 0) {
      myGrouping.add(new GroupingInfo(node, groupId));
    }
  }

  private LongSet filterUnavailableRows(LongSet rows) {
    LongOpenHashSet result = new LongOpenHashSet(rows.size());
    rows.forEach((row) -> {
      long rowId = row.value();
      // A null type counts as NONE, so rows without a type are filtered out as well.
      BarType barType = ObjectUtils.defaultIfNull(myAssembly.getType(rowId), BarType.NONE);
      if (barType != BarType.NONE && !myAssembly.isHidden(rowId)) {
        result.add(rowId);
      }
    });
    return result;
  }

  /**
   * Pair of a built node and the row id of its direct group.
   */
  private static class GroupingInfo {
    private final BasicNode myNode;
    private final long myGroupId;

    GroupingInfo(BasicNode node, long groupId) {
      myNode = node;
      myGroupId = groupId;
    }

    BasicNode getNode() {
      return myNode;
    }

    long getGroupId() {
      return myGroupId;
    }
  }
}
