/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.security;
import com.atlassian.jira.util.I18nHelper;
import java.util.Locale;

import com.atlassian.jira.user.ApplicationUser;

public interface JiraAuthenticationContext {
    /** The user of the current request, null for an anonymous one. */
    ApplicationUser getUser();

    default ApplicationUser getLoggedInUser() {
        return getUser();
    }
  default boolean isLoggedInUser() { throw new UnsupportedOperationException(); }
  default Locale getLocale() { throw new UnsupportedOperationException(); }
  default I18nHelper getI18nHelper() { throw new UnsupportedOperationException(); }
  default void setLoggedInUser(ApplicationUser user) { throw new UnsupportedOperationException(); }
}
