package com.almworks.jira.structure.api.lifecycle;

import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;

/**
 * Component that holds caches and can drop them either all together or for a single user only.
 */
public interface CachingComponent {
  /**
   * Drops every cache at once, for all users.
   */
  void clearCaches();

  /**
   * Drops only the caches kept for this user.
   */
  void clearUserCaches(@NotNull ApplicationUser user);

  /**
   * Drops the caches of the user with this key (also of a user the host no longer has); nothing to drop unless the
   * component keeps caches by user key.
   */
  default void clearUserCaches(@NotNull String userKey) {
  }
}
