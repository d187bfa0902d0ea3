/*
 * Base type for scheduling graph nodes. It holds a row's fixed attributes, its group links, the
 * two schedulers that GraphBuilder sets after construction, and dependency sets indexed by
 * dependency type and direction. Adding a dependency to a node records it as backward on that node
 * and as forward on the dependency's other node, so the link can be walked from both ends.
 * Equality and hashing use only the row id, so sets of nodes or groups collapse entries for the
 * same row. Both schedulers must be set before their getters are called.
 */
package com.almworks.structure.gantt.graph;

import com.almworks.jira.structure.api.util.TypeUtils;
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Node {
  private final long myRowId;
  @NotNull
  private final GanttId myIdentity;
  @Nullable
  private CalendarScheduler myResourceScheduler;
  @Nullable
  private CalendarScheduler myCalendarScheduler;
  @Nullable
  private final GanttConstraint myConstraint;
  private final boolean myAutoSchedule;
  private final boolean myAvailable;
  private final boolean myResolved;
  @Nullable
  private final Double myProgress;
  @Nullable
  private final Long myParentId;
  private final int myConnectedSubtasksCount;

  /**
   * These are groups the node belongs to besides its primary group; a node never lists itself
   * here.
   */
  @NotNull
  private final Set<Group> myExtraGroups = Sets.newHashSet();
  /**
   * The primary group comes from an AGGREGATE edge; it is null for a node outside any group, and a
   * later setGroup call replaces it.
   */
  private Group myGroup;

  private final BarType myBarType;

  @Nullable
  private final Object mySecurity;

  /**
   * Set when either scheduler had to fall back after a ScheduleException.
   */
  private boolean myResourceError;

  /**
   * Backward entries name the nodes this node depends on, and forward entries name the nodes that
   * depend on it; each type's set is created only when the first dependency of that type is added.
   */
  private final EnumMap<BarDependency.Type, Set<NodeDependency>> myBackwardDependencies = new EnumMap<>(BarDependency.Type.class);
  private final EnumMap<BarDependency.Type, Set<NodeDependency>> myForwardDependencies = new EnumMap<>(BarDependency.Type.class);

  protected Node(long rowId, @NotNull GanttId identity, @Nullable GanttConstraint constraint, boolean available,
                 boolean resolved, @Nullable Double progress, BarType barType, boolean autoSchedule, @Nullable Object security,
                 @Nullable Long parentId, int connectedSubtasksCount) {
    myRowId = rowId;
    myIdentity = identity;
    myConstraint = constraint;
    myAutoSchedule = autoSchedule;
    myAvailable = available;
    myResolved = resolved;
    myBarType = barType;
    mySecurity = security;
    myProgress = progress;
    myParentId = parentId;
    myConnectedSubtasksCount = connectedSubtasksCount;
  }

  public long getRowId() {
    return myRowId;
  }

  @NotNull
  public GanttId getIdentity() {
    return myIdentity;
  }

  void addExtraGroup(Group group) {
    // Skips a group whose row id equals this node's, so a group never becomes an extra group of
    // itself.
    if (!equals(group)) myExtraGroups.add(group);
  }

  @NotNull
  public Set<Group> getExtraGroups() {
    // Returns a copy, so callers cannot change the node's own set.
    return ImmutableSet.copyOf(myExtraGroups);
  }

  @NotNull
  public Set<Group> getAllGroups() {
    // Union of the extra groups and the primary group; a primary group that is also an extra group
    // appears once, because groups compare by row id.
    return myGroup == null ?  getExtraGroups() : Stream.concat(getExtraGroups().stream(), Stream.of(myGroup)).collect(Collectors.toSet());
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
  public Set<NodeDependency> getFinishToStart(@NotNull Direction direction) {
    return getDependencies(BarDependency.Type.FINISH_TO_START, direction);
  }

  @NotNull
  public Set<NodeDependency> getFinishToFinish(@NotNull Direction direction) {
    return getDependencies(BarDependency.Type.FINISH_TO_FINISH, direction);
  }

  @NotNull
  public Set<NodeDependency> getStartToFinish(@NotNull Direction direction) {
    return getDependencies(BarDependency.Type.START_TO_FINISH, direction);
  }

  @NotNull
  public Set<NodeDependency> getStartToStart(@NotNull Direction direction) {
    return getDependencies(BarDependency.Type.START_TO_START, direction);
  }

  @NotNull
  private Set<NodeDependency> getDependencies(@NotNull BarDependency.Type type, @NotNull Direction direction) {
    EnumMap<BarDependency.Type, Set<NodeDependency>> dependencies = direction == Direction.FORWARD
            ? myForwardDependencies : myBackwardDependencies;
    // A type never added yields an empty immutable set, while a type that was added returns the
    // live internal set.
    return TypeUtils.nnv(dependencies.get(type), Collections.emptySet());
  }

  @Nullable
  public GanttConstraint getConstraint() {
    return myConstraint;
  }

  public boolean isAutoScheduled() {
    return myAutoSchedule;
  }

  void addFinishToStart(@NotNull NodeDependency dependency) {
    addDependency(BarDependency.Type.FINISH_TO_START, dependency);
  }

  void addFinishToFinish(@NotNull NodeDependency dependency) {
    addDependency(BarDependency.Type.FINISH_TO_FINISH, dependency);
  }

  void addStartToStart(@NotNull NodeDependency dependency) {
    addDependency(BarDependency.Type.START_TO_START, dependency);
  }

  void addStartToFinish(@NotNull NodeDependency dependency) {
    addDependency(BarDependency.Type.START_TO_FINISH, dependency);
  }

  private void addDependency(@NotNull BarDependency.Type type, @NotNull NodeDependency dependency) {
    putDependency(type, dependency, myBackwardDependencies);
    // When B is given a dependency on A, A's forward set receives dependency.changeNode(B), so A
    // can reach B without scanning the graph.
    dependency.getNode().addForwardDependency(type, dependency.changeNode(this));
  }

  private void addForwardDependency(@NotNull BarDependency.Type type, @NotNull NodeDependency dependency) {
    putDependency(type, dependency, myForwardDependencies);
  }

  private static void putDependency(@NotNull BarDependency.Type type, @NotNull NodeDependency dependency,
                                    @NotNull EnumMap<BarDependency.Type, Set<NodeDependency>> map) {
    // Linked hash sets keep dependencies in insertion order and hold an equal NodeDependency only
    // once.
    Set<NodeDependency> dependencies = map.computeIfAbsent(type, k -> Sets.newLinkedHashSet());
    dependencies.add(dependency);
  }

  @Override
  public boolean equals(Object o) {
    // Only the row id is compared, so nodes of different subtypes built for the same row are
    // equal.
    return this == o || o instanceof Node && myRowId == ((Node) o).myRowId;
  }

  @Override
  public int hashCode() {
    // The cast keeps the low 32 bits of the long, so row ids that differ only in their high bits
    // share a hash but are still unequal.
    return (int) myRowId;
  }

  @NotNull
  public CalendarScheduler getResourceScheduler() {
    // With assertions enabled, this fails if called before setResourceScheduler; the calendar
    // scheduler getter below behaves the same way.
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

  @Nullable
  public Long getParentId() {
    return myParentId;
  }

  public int getConnectedSubtasksCount() {
    return myConnectedSubtasksCount;
  }

  public void setResourceError(boolean resourceError) {
    myResourceError = resourceError;
  }

  public boolean hasResourceError() {
    return myResourceError;
  }

  @Override
  public String toString() {
    return "Node{" + "myRowId=" + myRowId +
            ", myGroup=" + myGroup +
            '}';
  }
}
