package com.almworks.jira.structure.api.lifecycle;

import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;

/**
 * Component that holds caches and can drop them either all together or for a single user only.
 */
public interface CachingComponent {
  void clearCaches();

  void clearUserCaches(@NotNull ApplicationUser user);

  /** The same for the user of the key; by default nothing is dropped. */
  default void clearUserCaches(@NotNull String userKey) {
  }
}
