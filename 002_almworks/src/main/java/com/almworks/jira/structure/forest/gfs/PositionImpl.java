/*
 * Holds an immutable position as three rows, the parent it sits under and the neighbours after and
 * before it, with factories for a full triple and for a parent-only position.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.jira.structure.api.generator.StructurePosition;
import com.almworks.jira.structure.api.row.StructureRow;

import org.jetbrains.annotations.NotNull;

public class PositionImpl implements StructurePosition {
  /**
   * Every field of this shared instance is ROW_ZERO.
   */
  public static final StructurePosition POS_ZERO = new PositionImpl(StructureRow.ROW_ZERO, StructureRow.ROW_ZERO,
    StructureRow.ROW_ZERO);

  @NotNull
  private final StructureRow myUnder;
  @NotNull
  private final StructureRow myAfter;
  @NotNull
  private final StructureRow myBefore;

  public PositionImpl(@NotNull StructureRow under, @NotNull StructureRow after, @NotNull StructureRow before) {
    this.myUnder = under;
    this.myAfter = after;
    this.myBefore = before;
  }

  @NotNull
  @Override
  public StructureRow getUnder() {
    return myUnder;
  }

  @NotNull
  @Override
  public StructureRow getAfter() {
    return myAfter;
  }

  @NotNull
  @Override
  public StructureRow getBefore() {
    return myBefore;
  }

  @NotNull
  public static StructurePosition position(StructureRow under, StructureRow after, StructureRow before) {
    return new PositionImpl(under, after, before);
  }

  /**
   * Sets after and before to ROW_ZERO, so only the parent is specified.
   */
  public static StructurePosition under(StructureRow under) {
    return new PositionImpl(under, StructureRow.ROW_ZERO, StructureRow.ROW_ZERO);
  }

  @Override
  public String toString() {
    // Renders as {under:R, after:R, before:R}, using each row's own toString.
    return "{" +
      "under:" + myUnder +
      ", after:" + myAfter +
      ", before:" + myBefore +
      '}';
  }
}
