package com.almworks.jira.structure.api;

import com.almworks.jira.structure.api.util.JiraUsers;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.Nullable;

/**
 * Converts between the host's two kinds of user objects, for host calls that take the older kind.
 */
public class UserCompat {
  /**
   * ApplicationUser and User are unrelated types, so calling from with a bare null is ambiguous
   * and needs a cast.
   */
  @Nullable
  public static User from(@Nullable ApplicationUser user) {
    return JiraUsers.toDirectoryUser(user);
  }

  @Nullable
  public static ApplicationUser from(@Nullable User user) {
    return JiraUsers.from(user);
  }
}
