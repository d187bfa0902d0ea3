/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.user.preferences;

/** A user's preferences as text values. */
public interface ExtendedPreferences {
    String getString(String key);
    void setString(String key, String value) throws com.atlassian.core.AtlassianCoreException;
    void remove(String key) throws com.atlassian.core.AtlassianCoreException;
}
