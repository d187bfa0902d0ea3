/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.user.preferences;

public interface UserPreferencesManager {

    /**
     * Always null here, unlike Jira.
     */
    default ExtendedPreferences getExtendedPreferences(com.atlassian.jira.user.ApplicationUser user) {
    return null;
    }
}
