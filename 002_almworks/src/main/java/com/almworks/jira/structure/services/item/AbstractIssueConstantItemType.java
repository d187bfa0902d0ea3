/*
 * Exposes issue constants as structure items addressed by string ids of one fixed item type.
 * Subclasses supply only getById, which both accessItem and filterDead use to resolve ids. Every
 * constant is visible to every user and the bulk access check adds nothing to the collector, so an
 * item is only ever flagged when its lookup returns null.
 */
package com.almworks.jira.structure.services.item;

import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.item.ItemIdentitySet;
import com.almworks.jira.structure.api2g.item.StructureItemType;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractIssueConstantItemType<T extends IssueConstant> implements StructureItemType<T>, BulkAccessCheckingItemType, DeadItemsCheckingItemType {
  protected final ConstantsManager myConstantsManager;

  private final String myItemType;

  protected AbstractIssueConstantItemType(ConstantsManager constantsManager, String itemType) {
    myConstantsManager = constantsManager;
    myItemType = itemType;
  }

  @Nullable
  @Override
  public T accessItem(@NotNull ItemIdentity itemId) {
    // Identities of another item type, or with a long id, resolve to null without any lookup.
    if (myItemType.equals(itemId.getItemType()) && itemId.isStringId())
      return getById(itemId.getStringId());
    else
      return null;
  }

  @Override
  public boolean isVisible(@NotNull T item, @Nullable ApplicationUser user) {
    return true;
  }

  @Override
  public void filterInaccessible(ItemIdentitySet items, ApplicationUser user, boolean overrideSecurity, ItemIdentitySet inaccessibleCollector) {
  }

  @Override
  public void filterDead(ItemIdentitySet items, ItemIdentitySet deadCollector) {
    // Only string ids registered under this type are checked; each id whose lookup returns null is
    // collected as dead.
    for (String id : items.stringIds(myItemType))
      if (getById(id) == null)
        deadCollector.add(ItemIdentity.stringId(myItemType, id));
  }

  protected abstract T getById(String id);
}
