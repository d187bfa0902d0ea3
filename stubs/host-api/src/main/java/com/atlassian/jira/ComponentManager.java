/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira;

public class ComponentManager {
    public static <T> java.util.List<T> getComponentsOfType(Class<T> type) { T c = com.atlassian.jira.component.ComponentAccessor.getComponent(type); return c == null ? java.util.Collections.emptyList() : java.util.Collections.singletonList(c); }
    /**
     * Each call builds a new object here, unlike the host, which returns one shared instance.
     */
    public static ComponentManager getInstance() { return new ComponentManager(); }

    public static Object getComponentInstanceOfType(Class<?> type) { return com.atlassian.jira.component.ComponentAccessor.getComponent(type); }

    public com.atlassian.jira.config.ConstantsManager getConstantsManager() { return com.atlassian.jira.component.ComponentAccessor.getConstantsManager(); }

    public com.atlassian.jira.security.JiraAuthenticationContext getJiraAuthenticationContext() { return com.atlassian.jira.component.ComponentAccessor.getJiraAuthenticationContext(); }

    public com.atlassian.plugin.PluginAccessor getPluginAccessor() { return com.atlassian.jira.component.ComponentAccessor.getPluginAccessor(); }

    public com.atlassian.jira.project.ProjectManager getProjectManager() { return com.atlassian.jira.component.ComponentAccessor.getProjectManager(); }

    public com.atlassian.jira.user.util.UserUtil getUserUtil() { return com.atlassian.jira.component.ComponentAccessor.getUserUtil(); }

    public com.atlassian.plugin.webresource.WebResourceManager getWebResourceManager() { return com.atlassian.jira.component.ComponentAccessor.getComponent(com.atlassian.plugin.webresource.WebResourceManager.class); }
}
