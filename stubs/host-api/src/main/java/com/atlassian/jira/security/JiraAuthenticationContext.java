/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import java.util.Locale;

public interface JiraAuthenticationContext {
    /** The user of the current request, null for an anonymous one. */
    ApplicationUser getUser();

    default ApplicationUser getLoggedInUser() {
        return getUser();
    }
  boolean isLoggedInUser();
  Locale getLocale();
  I18nHelper getI18nHelper();
  void setLoggedInUser(ApplicationUser user);
}
