/*
 * Node subtype for a group row with no dates of its own. It is always auto-scheduled, and it
 * collects the member nodes that GraphBuilder adds while linking AGGREGATE edges.
 */
package com.almworks.structure.gantt.graph;

import com.almworks.structure.gantt.BarType;
import com.almworks.structure.gantt.GanttConstraint;
import com.almworks.structure.gantt.storage.id.GanttId;
import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Group extends Node {
  /**
   * Members are hashed by row id (see Node.equals), so adding the same row twice keeps a single
   * entry; the getter returns this set itself.
   */
  private final Set<Node> myMembers = Sets.newHashSet();

  public Group(long rowId, @NotNull GanttId identity, @Nullable GanttConstraint constraint, boolean available,
               @Nullable Double progress, boolean resolved, @Nullable Object security, @Nullable Long parentId, int connectedSubtasksCount) {
    super(rowId, identity, constraint, available, resolved, progress, BarType.GROUP, true, security, parentId, connectedSubtasksCount);
  }

  @NotNull
  public Set<Node> getGroupMembers() {
    return myMembers;
  }

  void addGroupMember(@NotNull Node member) {
    myMembers.add(member);
  }
}
