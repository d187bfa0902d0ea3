package com.almworks.jira.structure.api.item;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.row.StructureRow;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An item type whose items can be created from a structure (values as the item editor sends them).
 */
public interface CreatableItemType {
  /**
   * @return the new item's identity, or null if the values have errors (then reported in the collection)
   */
  ItemIdentity createItem(@NotNull Map<String, Object> values, @NotNull ErrorCollection errors) throws StructureException;

  /** A row that stands for the item before it is created, for previews. */
  @Nullable
  StructureRow createDummyRow(long rowId, long semantics, @NotNull Map<String, Object> values, @NotNull ErrorCollection errors)
    throws StructureException;
}
