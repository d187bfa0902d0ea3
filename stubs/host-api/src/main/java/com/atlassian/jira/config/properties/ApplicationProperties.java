/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.config.properties;

public interface ApplicationProperties {
    String getString(String key);
    void setString(String key, String value);
    String getDefaultBackedString(String key);
    boolean getOption(String key);
}
