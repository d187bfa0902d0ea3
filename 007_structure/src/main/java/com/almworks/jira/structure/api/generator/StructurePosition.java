package com.almworks.jira.structure.api.generator;

import com.almworks.jira.structure.api.row.StructureRow;

import org.jetbrains.annotations.NotNull;

/**
 * A place in a forest: the parent row, and the rows just before and after it (the zero row
 * stands for "none": the top level, the start or the end).
 */
public interface StructurePosition {
  @NotNull
  StructureRow getUnder();

  /**
   * The position comes after this row; the zero row means the start.
   */
  @NotNull
  StructureRow getAfter();

  /**
   * The position comes before this row; the zero row means the end.
   */
  @NotNull
  StructureRow getBefore();
}
