/*
 * Represents loop markers as items whose long id is the id of the row the loop points back to. The
 * identity object itself is the item, every marker is visible and none is filtered as
 * inaccessible; only filterDead does real work, sorting the target row id by its partition and
 * asking RowManager whether a persistent row still exists.
 */
package com.almworks.jira.structure.extension.item;

import com.almworks.jira.structure.api.item.BulkAccessCheckingItemType;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.DeadItemsCheckingItemType;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.row.IdPartitioning;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LoopMarkerItemType implements StructureItemType<Object>, BulkAccessCheckingItemType, DeadItemsCheckingItemType {
  private final RowManager myRowManager;

  public LoopMarkerItemType(RowManager rowManager) {
    myRowManager = rowManager;
  }

  @Override
  public Object accessItem(@NotNull ItemIdentity itemId) {
    return itemId; // the item id itself serves as the loop marker item
  }

  @Override
  public boolean isVisible(@NotNull Object item, @Nullable ApplicationUser user) {
    return true;
  }

  @Override
  public void filterInaccessible(ItemIdentitySet items, ApplicationUser user, boolean overrideSecurity, ItemIdentitySet inaccessibleCollector) {
  }

  @Override
  public void filterDead(ItemIdentitySet items, ItemIdentitySet deadCollector) {
    // Every identity passed in is expected to be a loop marker; the assertion checks this only
    // when assertions are enabled, so the set must already hold only loop markers.
    for (ItemIdentity itemId : items) {
      assert CoreIdentities.isLoopMarker(itemId);
      long targetRowId = itemId.getLongId();
      // An id that falls in none of the temporary, transient or persistent partitions is not
      // marked dead.
      if (IdPartitioning.isTemporaryId(targetRowId) || IdPartitioning.isTransientId(targetRowId)) {
        // loop markers pointing to temporary or transient rows are always dead
        deadCollector.add(itemId);
      } else if (IdPartitioning.isPersistentId(targetRowId)) {
        // a persistent target row must still exist
        try {
          myRowManager.getRow(targetRowId);
        } catch (MissingRowException e) {
          deadCollector.add(itemId);
        }
      }
    }
  }
}
