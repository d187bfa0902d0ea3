/*
 * Rewrites an item forest so that rows whose items belong to an owned item type point at the item
 * that the type returns for the given structure. Rows of any other item type pass through
 * unchanged.
 */
package com.almworks.jira.structure.forest.gfs.manual;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.api.item.StructureOwnedItemType;
import com.almworks.jira.structure.api.row.ShallowRow;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.forest.gfs.GfsUtil;
import com.almworks.jira.structure.lifecycle.ExtensionService;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AdjustmentUtil {

  /*
    Replaces items of owned item types in the fragment with the items owned by the given structure,
    recording used owned items and the replacements made
   */
  @NotNull
  public static ItemForest getOwnedFragment(
    @NotNull ItemForest fragment, long structureId, @NotNull Set<ItemIdentity> usedOwnedItems,
    @Nullable Map<ItemIdentity, ItemIdentity> mapping, @NotNull ExtensionService.StructureItemTypes itemTypes
  ) throws StructureException
  {
    return GfsUtil.mapItemForest(fragment, row -> {
      ItemIdentity itemId = row.getItemId();
      StructureItemType<?> itemType = itemTypes.getItemType(itemId);
      // Only long-id items of owned types are considered. Any other row is returned as is.
      if (itemType instanceof StructureOwnedItemType && itemId.isLongId()) {
        // The caller-owned set is both read and written here. It tells getOwnedItem whether this
        // id was already seen, then records the id that was returned.
        boolean itemUsed = usedOwnedItems.contains(itemId);
        ItemIdentity ownedItemId = ((StructureOwnedItemType<?>) itemType).getOwnedItem(
          itemId, structureId, itemUsed);
        usedOwnedItems.add(ownedItemId);
        // Only real replacements are recorded in the optional mapping and produce a new row, which
        // keeps the original row id and semantics.
        if (!ownedItemId.equals(itemId)) {
          if (mapping != null) {
            mapping.put(itemId, ownedItemId);
          }
          return new ShallowRow(row.getRowId(), ownedItemId, row.getSemantics());
        }
      }
      return row;
    });
  }
}
