package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.jira.structure.api.row.StructureRow;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Context of an aggregate's value for a row: the row's children, in the order of their values.
 */
public interface AggregateAttributeContext extends RowAttributeContext {
  /**
   * The children come in the same order as the childrenValues passed to loadValue.
   */
  @NotNull
  List<StructureRow> getChildren();
}
