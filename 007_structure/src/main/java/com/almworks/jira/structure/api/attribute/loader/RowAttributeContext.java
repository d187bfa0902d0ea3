package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.jira.structure.api.row.StructureRow;

import org.jetbrains.annotations.NotNull;

/**
 * Context of a row's value.
 */
public interface RowAttributeContext extends ItemAttributeContext {
  /**
   * This is the row whose value is being loaded.
   */
  @NotNull
  StructureRow getRow();
}
