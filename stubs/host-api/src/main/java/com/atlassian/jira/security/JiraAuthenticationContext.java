/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.security;

public interface JiraAuthenticationContext {
    com.atlassian.jira.user.ApplicationUser getLoggedInUser();
    void setLoggedInUser(com.atlassian.jira.user.ApplicationUser user);
    java.util.Locale getLocale();
    com.atlassian.jira.util.I18nHelper getI18nHelper();
    boolean isLoggedInUser();
}
