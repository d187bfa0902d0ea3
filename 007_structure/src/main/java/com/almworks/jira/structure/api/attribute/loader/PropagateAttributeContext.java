package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.jira.structure.api.row.StructureRow;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Context of a child's value given by a propagate loader.
 */
public interface PropagateAttributeContext extends RowAttributeContext {
  /** The parent row; null for the top level. */
  @Nullable
  StructureRow getParent();

  /** Index of the row among its parent's children. */
  int getIndex();

  /** Context of the parent when its children's values are to be computed. */
  interface Parent extends RowAttributeContext {
    /**
     * The children in order. A child's getIndex is its position in this list.
     */
    @NotNull
    List<StructureRow> getChildren();
  }
}
