/*
 * Exposes groups, found by name through GroupManager, as structure items whose name expressions
 * can read. Every group is visible and accessible to every user, and only string identities of the
 * group type resolve to a group.
 */
package com.almworks.jira.structure.extension.item;

import com.almworks.jira.structure.api.item.BulkAccessCheckingItemType;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This item type does not support creating, deleting or modifying groups; groups are looked up through
 * {@link com.atlassian.jira.security.groups.GroupManager}.
 */
public class GroupItemType implements StructureItemType<Group>, BulkAccessCheckingItemType, ExprEnabledStructureItemType<Group> {

  private final GroupManager myGroupManager;

  public GroupItemType(GroupManager groupManager) {
    myGroupManager = groupManager;
  }

  /**
   * Long ids and other item types return null. For an unknown name, the result is whatever
   * GroupManager returns.
   */
  @Nullable
  @Override
  public Group accessItem(@NotNull ItemIdentity itemId) {
    if ("com.almworks.jira.structure:type-group".equals(itemId.getItemType()) && itemId.isStringId())
      return myGroupManager.getGroup(itemId.getStringId());
    return null;
  }

  @Override
  public boolean isVisible(@NotNull Group item, @Nullable ApplicationUser user) {
    return true;
  }

  @Override
  public void filterInaccessible(ItemIdentitySet items, ApplicationUser user, boolean overrideSecurity,
    ItemIdentitySet inaccessibleCollector)
  {
    // groups are always accessible
  }

  /**
   * Only the exact field name "name" is served, and any other field gives an undefined value.
   */
  @Override
  @NotNull
  public ExprValue getField(@NotNull ItemIdentity itemId, @NotNull Group properties, @NotNull String field,
    ExprFieldContext exprFieldContext)
  {
    switch (field) {
      case "name": return ExprValue.of(properties.getName());
    }
    return ExprValue.undefined();
  }

  /**
   * The inherited getOrder also uses this name as the sort key.
   */
  @Nullable
  @Override
  public String getDisplayText(@NotNull Group item) {
    return item.getName();
  }
}
