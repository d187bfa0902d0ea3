/*
 * Models one row of the Gantt graph: its identity, scheduling flags, constraint, progress, group
 * membership and typed dependency links to other rows. Dependencies are recorded on both ends at
 * once: when A adds a dependency on B, A's backward map gains B and B's forward map gains A.
 * Equality and hashing use the row id alone, which decides how nodes behave in the group and
 * dependency sets. The two schedulers start unset and must be assigned through their setters
 * before their getters are called.
 */
package com.almworks.structure.gantt.graph;

import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.gantt.BarDependency;
import com.almworks.structure.gantt.BarType;
import com.almworks.structure.gantt.GanttConstraint;
import com.almworks.structure.gantt.calendar.CalendarScheduler;
import com.almworks.structure.gantt.storage.id.GanttId;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Node {
  /**
   * Sole basis for equals and hashCode, so two nodes with the same row id count as one in every
   * set.
   */
  private final long myRowId;
  @NotNull
  private final GanttId myIdentity;
  /**
   * Both schedulers stay null until their setters run; their getters only assert non-null, so with
   * assertions disabled they return null instead of failing.
   */
  @Nullable
  private CalendarScheduler myResourceScheduler;
  @Nullable
  private CalendarScheduler myCalendarScheduler;
  @Nullable
  private final GanttConstraint myConstraint;
  private final boolean myAutoSchedule;
  private final boolean myAvailable;
  private final boolean myResolved;
  private final boolean mySubtask;
  @Nullable
  private final Double myProgress;

  /**
   * Groups beyond the primary one, filled through addExtraGroup and handed out only as copies.
   */
  @NotNull
  private final Set<Group> myExtraGroups = Sets.newHashSet();
  private Group myGroup;
  private final BarType myBarType;
  @Nullable
  private final Object mySecurity;
  /**
   * Set after construction by setResourceError, unlike the final flags fixed by the constructor.
   */
  private boolean myResourceError;


  // identical (node, link types) pairs collapse into a single dependency
  private final EnumMap<BarDependency.Type, Set<Pair<Node, LongSet>>> myBackwardDependencies = new EnumMap<>(BarDependency.Type.class);
  /**
   * Mirror of the backward map: holds the nodes whose backward map names this node, and is filled
   * only when another node's addDependency calls addForwardDependency here.
   */
  private final EnumMap<BarDependency.Type, Set<Pair<Node, LongSet>>> myForwardDependencies = new EnumMap<>(BarDependency.Type.class);

  protected Node(long rowId, @NotNull GanttId identity, @Nullable GanttConstraint constraint, boolean available, boolean resolved, @Nullable Double progress, boolean subtask, BarType barType, boolean autoSchedule, @Nullable Object security) {
    myRowId = rowId;
    myIdentity = identity;
    myConstraint = constraint;
    myAutoSchedule = autoSchedule;
    myAvailable = available;
    myResolved = resolved;
    mySubtask = subtask;
    myBarType = barType;
    mySecurity = security;
    myProgress = progress;
  }

  public long getRowId() {
    return myRowId;
  }

  @NotNull
  public GanttId getIdentity() {
    return myIdentity;
  }

  /**
   * A group equal to this node is skipped; since equals compares row ids, this covers any Node
   * with the same row id, so a node never lists itself as an extra group.
   */
  void addExtraGroup(Group group) {
    if (!this.equals(group)) {
      myExtraGroups.add(group);
    }
  }

  @NotNull
  public Set<Group> getExtraGroups() {
    // Returns a copy, so callers can neither change the internal set nor see later additions
    // through it.
    return ImmutableSet.copyOf(myExtraGroups);
  }

  @NotNull
  public Set<Group> getAllGroups() {
    // Builds a new set on each call; when the primary group is also among the extras, the set
    // holds it once.
    return myGroup == null ? getExtraGroups() :
      Stream.concat(
        getExtraGroups().stream(),
        Stream.of(myGroup)).collect(Collectors.toSet());
  }

  void setGroup(@NotNull Group group) {
    myGroup = group;
  }

  @Nullable
  public Group getGroup() {
    return myGroup;
  }

  public BarType getBarType() {
    return myBarType;
  }

  @Nullable
  public Object getSecurity() {
    return mySecurity;
  }

  @Nullable
  public Double getProgress() {
    return myProgress;
  }

  @NotNull
  public Set<Pair<Node, LongSet>> getFinishToStart(@NotNull Direction direction) {
    return getDependencies(BarDependency.Type.FINISH_TO_START, direction);
  }

  @NotNull
  public Set<Pair<Node, LongSet>> getFinishToFinish(@NotNull Direction direction) {
    return getDependencies(BarDependency.Type.FINISH_TO_FINISH, direction);
  }

  @NotNull
  public Set<Pair<Node, LongSet>> getStartToFinish(@NotNull Direction direction) {
    return getDependencies(BarDependency.Type.START_TO_FINISH, direction);
  }

  @NotNull
  public Set<Pair<Node, LongSet>> getStartToStart(@NotNull Direction direction) {
    return getDependencies(BarDependency.Type.START_TO_START, direction);
  }

  @NotNull
  private Set<Pair<Node, LongSet>> getDependencies(@NotNull BarDependency.Type type, @NotNull Direction direction) {
    // FORWARD selects the forward map and any other direction the backward map; a type never added
    // falls back to an empty set.
    EnumMap<BarDependency.Type, Set<Pair<Node, LongSet>>> dependencies = direction == Direction.FORWARD ? myForwardDependencies : myBackwardDependencies;
    return StructureUtil.nnv(dependencies.get(type), Collections.emptySet());
  }

  @Nullable
  public GanttConstraint getConstraint() {
    return myConstraint;
  }

  public boolean isAutoScheduled() {
    return myAutoSchedule;
  }

  void addFinishToStart(@NotNull Node node, LongSet linkTypeIds) {
    addDependency(BarDependency.Type.FINISH_TO_START, node, linkTypeIds);
  }

  void addFinishToFinish(@NotNull Node node, LongSet linkTypeIds) {
    addDependency(BarDependency.Type.FINISH_TO_FINISH, node, linkTypeIds);
  }

  void addStartToStart(@NotNull Node node, LongSet linkTypeIds) {
    addDependency(BarDependency.Type.START_TO_START, node, linkTypeIds);
  }

  void addStartToFinish(@NotNull Node node, LongSet linkTypeIds) {
    addDependency(BarDependency.Type.START_TO_FINISH, node, linkTypeIds);
  }

  private void addDependency(@NotNull BarDependency.Type type, @NotNull Node node, LongSet linkTypeIds) {
    // Both ends are updated together: A.addFinishToStart(B, ids) puts (B, ids) under
    // FINISH_TO_START in A's backward map and (A, ids) under the same type in B's forward map.
    putDependency(type, node, linkTypeIds, myBackwardDependencies);
    node.addForwardDependency(type, this, linkTypeIds);
  }

  private void addForwardDependency(@NotNull BarDependency.Type type, @NotNull Node node, LongSet linkTypeIds) {
    putDependency(type, node, linkTypeIds, myForwardDependencies);
  }

  private static void putDependency(@NotNull BarDependency.Type type, @NotNull Node node, LongSet linkTypeIds, @NotNull EnumMap<BarDependency.Type, Set<Pair<Node, LongSet>>> map) {
    // The set is created on first use of a type; LinkedHashSet keeps pairs in insertion order and
    // drops a pair already present.
    Set<Pair<Node, LongSet>> dependencies = map.computeIfAbsent(type, k -> Sets.newLinkedHashSet());
    dependencies.add(Pair.of(node, linkTypeIds));
  }

  @Override
  public boolean equals(Object o) {
    return this == o || o instanceof Node && myRowId == ((Node) o).myRowId;
  }

  @Override
  public int hashCode() {
    // The cast keeps the low 32 bits, so row ids 1 and 4294967297 share hash 1; equals still tells
    // them apart.
    return (int) myRowId;
  }

  @NotNull
  public CalendarScheduler getResourceScheduler() {
    assert myResourceScheduler != null;
    return myResourceScheduler;
  }

  public void setResourceScheduler(@NotNull CalendarScheduler scheduler) {
    myResourceScheduler = scheduler;
  }

  @NotNull
  public CalendarScheduler getCalendarScheduler() {
    assert myCalendarScheduler != null;
    return myCalendarScheduler;
  }

  public void setCalendarScheduler(@NotNull CalendarScheduler calendarScheduler) {
    myCalendarScheduler = calendarScheduler;
  }

  public boolean isAvailable() {
    return myAvailable;
  }

  public boolean isResolved() {
    return myResolved;
  }

  public boolean isSubtask() {
    return mySubtask;
  }

  public void setResourceError(boolean resourceError) {
    myResourceError = resourceError;
  }

  public boolean hasResourceError() {
    return myResourceError;
  }

  @Override
  public String toString() {
    return "Node{" +
      "myRowId=" + myRowId +
      ", myGroup=" + myGroup +
      '}';
  }
}
