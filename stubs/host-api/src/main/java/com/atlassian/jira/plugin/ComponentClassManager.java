/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.plugin;

public interface ComponentClassManager {

    <T> T newInstanceFromPlugin(Class<T> clazz, com.atlassian.plugin.Plugin plugin);
}
