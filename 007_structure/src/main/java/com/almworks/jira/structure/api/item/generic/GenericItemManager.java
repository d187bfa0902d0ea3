package com.almworks.jira.structure.api.item.generic;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.atlassian.jira.user.ApplicationUser;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Storage of generic items that GenericItemType uses for reading, visibility and ownership; its
 * creates and updates go through GenericItemService instead.
 */
public interface GenericItemManager {
  ItemIdentity createItem(@NotNull String itemType, @NotNull GenericItem genericItem) throws StructureException;

  GenericItem getItem(@NotNull ItemIdentity itemId);

  void updateItem(@NotNull ItemIdentity itemId, @NotNull GenericItem genericItem) throws StructureException;

  void deleteItem(@NotNull ItemIdentity itemId) throws StructureException;

  boolean isVisible(@NotNull GenericItem item, @Nullable ApplicationUser user);

  /** The item that belongs to the structure: an ownerless item claimed, another structure's item (or, if asked, its own) copied. */
  @NotNull
  ItemIdentity getOwnedItem(@NotNull ItemIdentity itemId, long structureId, boolean copyIfSame) throws StructureException;

}
