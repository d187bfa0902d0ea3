package com.almworks.jira.structure.api.item;

import com.almworks.jira.structure.api.error.StructureException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An item type whose items belong to one structure (such as generators): an item put into another structure is copied.
 */
public interface StructureOwnedItemType<T> {
  /**
   * @param copyIfSame true to copy the item even if it belongs to the structure already
   * @return the item that belongs to the structure: the item itself or its copy
   */
  @Nullable
  ItemIdentity getOwnedItem(@NotNull ItemIdentity itemId, long structureId, boolean copyIfSame) throws StructureException;
}
