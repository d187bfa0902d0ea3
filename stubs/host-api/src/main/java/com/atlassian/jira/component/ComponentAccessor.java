/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.component;

public class ComponentAccessor {
    private static final java.util.Map<Class<?>, Object> COMPONENTS = new java.util.concurrent.ConcurrentHashMap<>();
    /** The launcher registers the host's components here. */
    public static <T> void register(Class<T> type, T component) { COMPONENTS.put(type, component); }
    public static <T> T getComponent(Class<T> type) { return type.cast(COMPONENTS.get(type)); }
    public static <T> T getComponentOfType(Class<T> type) { return getComponent(type); }
    public static <T> T getOSGiComponentInstanceOfType(Class<T> type) { return getComponent(type); }
    public static com.atlassian.plugin.PluginAccessor getPluginAccessor() { return getComponent(com.atlassian.plugin.PluginAccessor.class); }
    public static com.atlassian.plugin.PluginController getPluginController() { return getComponent(com.atlassian.plugin.PluginController.class); }
    public static com.atlassian.plugin.event.PluginEventManager getPluginEventManager() { return getComponent(com.atlassian.plugin.event.PluginEventManager.class); }
    public static com.atlassian.jira.security.JiraAuthenticationContext getJiraAuthenticationContext() { return getComponent(com.atlassian.jira.security.JiraAuthenticationContext.class); }
}
