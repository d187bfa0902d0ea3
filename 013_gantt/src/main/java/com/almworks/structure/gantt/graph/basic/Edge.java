/*
 * Directed edge of a BasicGraph, made of a type, a source node, a target node and the link type
 * ids it came from. Equality and hashing use all four, so dependencies between the same nodes stay
 * distinct when their type or link type ids differ. reverse converts between the forward and
 * backward views of an edge, and isRemovable tells cycle breaking which edges it may block.
 */
package com.almworks.structure.gantt.graph.basic;

import com.almworks.integers.LongSet;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.NotNull;

public class Edge {
  @NotNull
  private final EdgeType myType;
  @NotNull
  private final BasicNode mySource;
  @NotNull
  private final BasicNode myTarget;
  @NotNull
  private final LongSet myLinkTypeIds;

  protected Edge(@NotNull EdgeType type, @NotNull BasicNode source, @NotNull BasicNode target) {
    this(type, LongSet.EMPTY, source, target);
  }

  protected Edge(@NotNull EdgeType type,
                 @NotNull LongSet linkTypeIds,
                 @NotNull BasicNode source,
                 @NotNull BasicNode target)
  {
    // Validate.notNull throws NullPointerException, so a null part fails here instead of later in
    // equals or hashCode.
    Validate.notNull(type, "type is null");
    Validate.notNull(linkTypeIds, "linkTypeIds is null");
    Validate.notNull(source, "source is null");
    Validate.notNull(target, "target is null");
    myType = type;
    mySource = source;
    myTarget = target;
    myLinkTypeIds = linkTypeIds;
  }

  /**
   * GROUP_START and AGGREGATE edges are never chosen for blocking; EXTRA_GROUP_START and
   * dependency edges can be.
   */
  boolean isRemovable() {
    return myType != EdgeType.GROUP_START && myType != EdgeType.AGGREGATE;
  }

  @NotNull
  public EdgeType getType() {
    return myType;
  }

  @NotNull
  public BasicNode getSource() {
    return mySource;
  }

  @NotNull
  public BasicNode getTarget() {
    return myTarget;
  }

  @NotNull
  public LongSet getLinkTypeIds() {
    return myLinkTypeIds;
  }

  Edge reverse() {
    switch (myType) {
      // Structural edges come back unchanged. Dependency edges swap their ends and move each end
      // to its companion: an FS edge from A to B becomes an FS edge from B's companion to A's
      // companion.
      case GROUP_START: case AGGREGATE: case EXTRA_GROUP_START: return this;
      case FS: case SF: case SS: case FF:
        return new Edge(myType, myLinkTypeIds, myTarget.companion(), mySource.companion());
      default: throw new IllegalArgumentException("Unknown edge type: " + myType);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Edge edge = (Edge) o;

    if (myType != edge.myType) return false;
    if (!mySource.equals(edge.mySource)) return false;
    if (!myLinkTypeIds.equals(edge.myLinkTypeIds)) return false;
    return myTarget.equals(edge.myTarget);

  }

  @Override
  public int hashCode() {
    int result = myType.hashCode();
    result = 31 * result + mySource.hashCode();
    result = 31 * result + myTarget.hashCode();
    result = 31 * result + myLinkTypeIds.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return myType + ":(" + myLinkTypeIds + ")" + mySource + "->" + myTarget;
  }
}
