package com.almworks.jira.structure.extension.item;

import com.almworks.jira.structure.api.item.BulkAccessCheckingItemType;
import com.almworks.jira.structure.api.item.DeadItemsCheckingItemType;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base for item types whose items are issue constants (issue types, priorities, resolutions),
 * addressed by string IDs under one fixed item type key. Every constant is visible to everyone, so
 * only existence is checked. Expressions read the constant's id, name and sequence.
 */
public abstract class AbstractIssueConstantItemType<T extends IssueConstant> implements StructureItemType<T>,
  BulkAccessCheckingItemType, DeadItemsCheckingItemType, ExprEnabledStructureItemType<T>
{
  protected final ConstantsManager myConstantsManager;

  /**
   * Compared with the item type of each identity; identities of other types are never handled
   * here.
   */
  private final String myItemType;

  protected AbstractIssueConstantItemType(ConstantsManager constantsManager, String itemType) {
    myConstantsManager = constantsManager;
    myItemType = itemType;
  }

  /**
   * Looks up the concrete constant by its string ID; null if there is none.
   */
  protected abstract T getById(String id);

  @Nullable
  @Override
  public T accessItem(@NotNull ItemIdentity itemId) {
    // Identities of another type or with a long ID give null, so several item types can be tried
    // with the same identity.
    if (myItemType.equals(itemId.getItemType()) && itemId.isStringId())
      return getById(itemId.getStringId());
    return null;
  }

  @Override
  public boolean isVisible(@NotNull T item, @Nullable ApplicationUser user) {
    // Constants are visible to every user, including a null user.
    return true;
  }

  /**
   * Constants carry no per-user security, so nothing is ever collected.
   */
  @Override
  public void filterInaccessible(ItemIdentitySet items, ApplicationUser user, boolean overrideSecurity, ItemIdentitySet inaccessibleCollector) {
  }

  @Override
  public void filterDead(ItemIdentitySet items, ItemIdentitySet deadCollector) {
    // Only string IDs of this item type are examined; the others are left to their own item types.
    for (ItemIdentity itemId : items) {
      // A string id of this item type that getById no longer resolves counts as dead.
      if (myItemType.equals(itemId.getItemType()) && itemId.isStringId() && getById(itemId.getStringId()) == null)
        deadCollector.add(itemId);
    }
  }

  @NotNull
  @Override
  public ExprValue getField(@NotNull ItemIdentity itemId, @NotNull T item, @NotNull String field, ExprFieldContext exprFieldContext) {
    // Unknown field names give undefined instead of an error, so expressions can ask for any
    // field.
    switch (field) {
      case "id":
        return ExprValue.of(item.getId());
      case "name":
        return ExprValue.of(item.getName());
      case "sequence":
        return ExprValue.of(item.getSequence());
      default:
        return SpecialExprValue.UNDEFINED;
    }
  }

  @Nullable
  @Override
  public String getDisplayText(@NotNull T item) {
    // The constant's name is shown as the item's text.
    return item.getName();
  }
}
