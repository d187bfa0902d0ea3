/*
 * Exposes user groups as structure items addressed by group name as a string id, resolved through
 * GroupManager. Every group is visible to every user, and the bulk check adds nothing to the
 * collector, so no group is ever reported inaccessible.
 */
package com.almworks.jira.structure.services.item;

import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.item.ItemIdentitySet;
import com.almworks.jira.structure.api2g.item.StructureItemType;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GroupItemType implements StructureItemType<Group>, BulkAccessCheckingItemType {
  private final GroupManager myGroupManager;

  public GroupItemType(GroupManager groupManager) {
    myGroupManager = groupManager;
  }

  @Nullable
  @Override
  public Group accessItem(@NotNull ItemIdentity itemId) {
    // Identities of another item type, or with a long id, resolve to null without asking
    // GroupManager.
    if ("com.almworks.jira.structure:type-group".equals(itemId.getItemType()) && itemId.isStringId())
      return myGroupManager.getGroup(itemId.getStringId());
    else
      return null;
  }

  @Override
  public boolean isVisible(@NotNull Group item, @Nullable ApplicationUser user) {
    return true;
  }

  @Override
  public void filterInaccessible(ItemIdentitySet items, ApplicationUser user, boolean overrideSecurity, ItemIdentitySet inaccessibleCollector) {
  }
}
