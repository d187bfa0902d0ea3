/*
 * Wraps an ApplicationUser and exposes its key, name, display name and active flag by delegating
 * each getter to the wrapped user.
 */
package com.almworks.jira.structure.webwork;

import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public class ApplicationUserInfo {
  private final ApplicationUser myUser;

  public ApplicationUserInfo(@NotNull ApplicationUser user) {
    myUser = user;
  }

  public String getKey() {
    return myUser.getKey();
  }

  public String getName() {
    return myUser.getName();
  }

  public String getDisplayName() {
    return myUser.getDisplayName();
  }

  public boolean isActive() {
    return myUser.isActive();
  }

  /**
   * Returns null for a null user, letting callers avoid the constructor's non-null requirement.
   */
  @Nullable
  public static ApplicationUserInfo fromNullableUser(@Nullable ApplicationUser user) {
    return user == null ? null : new ApplicationUserInfo(user);
  }

}
