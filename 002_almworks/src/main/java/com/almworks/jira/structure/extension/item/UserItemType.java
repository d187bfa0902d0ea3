package com.almworks.jira.structure.extension.item;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Users as items (rows of a user grouper, a gantt's resources), looked up by key through
 * {@link UserManager}; like groups, every existing user counts as visible.
 */
public class UserItemType implements StructureItemType<ApplicationUser> {
  private final UserManager myUserManager;

  public UserItemType(UserManager userManager) {
    myUserManager = userManager;
  }

  @Nullable
  @Override
  public ApplicationUser accessItem(@NotNull ItemIdentity itemId) {
    // Only a string identity of the user type resolves. The string id is used as a user key, not a
    // user name, so identities must be built from keys.
    if ("com.almworks.jira.structure:type-user".equals(itemId.getItemType()) && itemId.isStringId())
      return myUserManager.getUserByKey(itemId.getStringId());
    return null;
  }

  @Override
  public boolean isVisible(@NotNull ApplicationUser item, @Nullable ApplicationUser user) {
    // Every user item is visible to any viewer, including a null (anonymous) user.
    return true;
  }
}
