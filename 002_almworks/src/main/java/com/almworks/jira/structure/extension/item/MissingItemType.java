/*
 * Handles identities of the missing item type as items that can never be loaded or seen. Such
 * items load as null and are never visible, and every identity of the missing type in a batch is
 * reported both as inaccessible and as dead, while identities of other types in the same set are
 * left alone.
 */
package com.almworks.jira.structure.extension.item;

import com.almworks.jira.structure.api.item.BulkAccessCheckingItemType;
import com.almworks.jira.structure.api.item.DeadItemsCheckingItemType;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MissingItemType implements StructureItemType<Void>, BulkAccessCheckingItemType, DeadItemsCheckingItemType {
  @Nullable
  @Override
  public Void accessItem(@NotNull ItemIdentity itemId) {
    return null;
  }

  @Override
  public boolean isVisible(@NotNull Void item, @Nullable ApplicationUser user) {
    // No user, including a null user, can see a missing item.
    return false;
  }

  @Override
  public void filterInaccessible(ItemIdentitySet items, ApplicationUser user, boolean overrideSecurity, ItemIdentitySet inaccessibleCollector) {
    inaccessibleCollector.addAll(items.copyAllOfType("com.almworks.jira.structure:type-missing"));
  }

  @Override
  public void filterDead(ItemIdentitySet items, ItemIdentitySet deadCollector) {
    deadCollector.addAll(items.copyAllOfType("com.almworks.jira.structure:type-missing"));
  }
}
