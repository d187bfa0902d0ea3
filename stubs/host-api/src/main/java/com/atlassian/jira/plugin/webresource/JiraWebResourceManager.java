/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.plugin.webresource;

public interface JiraWebResourceManager {
    void requireResource(String moduleCompleteKey);
    void requireResourcesForContext(String context);
    boolean putMetadata(String key, String value);
    String getRequiredResources(com.atlassian.plugin.webresource.UrlMode urlMode);
    String getRequiredResources(com.atlassian.webresource.api.UrlMode urlMode);
}
