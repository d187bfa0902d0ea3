package com.almworks.jira.structure.api.export;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.row.StructureRow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A row being exported, with the values of the attributes that renderers asked for.
 */
public interface ExportRow {
  @NotNull
  StructureRow getRow();

  long getRowId();

  /**
   * Depth in the forest, which Excel exports use for indentation in the first column.
   */
  int getDepth();

  boolean isExpanded();

  boolean isLeaf();

  /** The value of an attribute required with {@link ExportRequestContext#requireAttribute}. */
  @Nullable
  <T> T get(@NotNull AttributeSpec<T> attribute);
}
