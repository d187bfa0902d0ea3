package com.almworks.jira.structure.api.item;

import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An item type that checks a user's access to many items at once.
 */
public interface BulkAccessCheckingItemType {
  /**
   * Adds to the collector the items (of this type) that the user may not see.
   *
   * @param overrideSecurity true to treat the user as seeing everything the type allows to anyone
   */
  void filterInaccessible(@NotNull ItemIdentitySet items, @Nullable ApplicationUser user, boolean overrideSecurity,
    @NotNull ItemIdentitySet inaccessibleCollector);
}
