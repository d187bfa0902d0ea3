package com.almworks.jira.client;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;

import javax.annotation.Nullable;

/**
 * Each helper returns null instead of failing when the host JIRA lacks the method or class it
 * needs.
 */
public class Jira42CompatibilityUtil {
  /**
   * @return Logged in user or `null`. Returns `null` if method not found
   */
  @Nullable
  public static ApplicationUser getLoggedInUser(JiraAuthenticationContext authContext) {
    try {
      return authContext.getLoggedInUser();
    } catch (NoSuchMethodError e) {
      return null;
    }
  }

  /**
   * @return User property manager if class exists, `null` otherwise
   */
  @Nullable
  public static UserPropertyManager getUserPropertyManager() {
    try {
      return ComponentAccessor.getComponent(UserPropertyManager.class);
    } catch (NoClassDefFoundError err) {
      return null;
    }
  }
}
