package com.almworks.jira.structure.api;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.Nullable;

/**
 * The user on whose behalf the older API classes act: the user logged in to the host for the current request.
 */
public class StructureAuth {
  /**
   * @return the current user, or null when the request is anonymous
   */
  @Nullable
  public static ApplicationUser getUser() {
    // Asks the host on every call and caches nothing, so the result follows the current request.
    return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
  }
}
