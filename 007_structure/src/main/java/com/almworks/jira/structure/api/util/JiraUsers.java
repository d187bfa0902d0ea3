package com.almworks.jira.structure.api.util;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.Nullable;

/**
 * Conversions between the host's user objects and user keys.
 */
public class JiraUsers {
  @Nullable
  public static ApplicationUser byKey(@Nullable String userKey) {
    return StructureUtil.getUserByKey(userKey);
  }

  @Nullable
  public static String getKeyFor(@Nullable ApplicationUser user) {
    // A null user maps to a null key, and the other methods likewise map null to null.
    return user == null ? null : user.getKey();
  }

  @Nullable
  public static User toDirectoryUser(@Nullable ApplicationUser user) {
    return user == null ? null : user.getDirectoryUser();
  }

  /** The application user of a directory user (found by name). */
  @Nullable
  public static ApplicationUser from(@Nullable User user) {
    // Only the directory user's name is used for the lookup.
    return user == null ? null : StructureUtil.getApplicationUserByName(user.getName());
  }
}
