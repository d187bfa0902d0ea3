package com.almworks.jira.structure.api2g.item;

import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * An item type whose items can be created from a structure (values as the item editor sends them).
 */
public interface CreatableItemType {
  /**
   * @return the new item's identity, or null if the values have errors (then reported in the collection)
   */
  @Nullable
  ItemIdentity createItem(Map<String, Object> values, ErrorCollection errors) throws StructureException;

  /** A row that stands for the item before it is created, for previews. */
  @Nullable
  StructureRow createDummyRow(long rowId, long semantics, Map<String, Object> values, ErrorCollection errors)
    throws StructureException;
}
