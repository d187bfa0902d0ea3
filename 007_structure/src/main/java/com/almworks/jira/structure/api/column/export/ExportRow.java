package com.almworks.jira.structure.api.column.export;

import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.almworks.jira.structure.api2g.row.StructureRow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A row of an exported forest, with the values of the attributes that the renderers required.
 */
public interface ExportRow {
  @NotNull
  StructureRow getRow();

  long getRowId();

  /**
   * Depth in the exported hierarchy, the value an Excel cell takes as its indention level.
   */
  int getDepth();

  boolean isExpanded();

  boolean isLeaf();

  @Nullable
  <T> T get(AttributeSpec<T> attribute);
}
