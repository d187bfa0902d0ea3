/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.component;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;

/** Static access to the host's components; the host sets the worker that finds them at start. */
public final class ComponentAccessor {
    private static volatile Worker worker;

    private ComponentAccessor() {
    }

    public static <T> T getComponent(Class<T> componentClass) {
        Worker w = worker;
        if (w == null) throw new IllegalStateException("ComponentAccessor has not been initialised");
        return w.getComponent(componentClass);
    }

    public static JiraAuthenticationContext getJiraAuthenticationContext() {
        return getComponent(JiraAuthenticationContext.class);
    }

    public static PermissionManager getPermissionManager() {
        return getComponent(PermissionManager.class);
    }

    public static void initialiseWorker(Worker componentAccessorWorker) {
        worker = componentAccessorWorker;
    }

    public interface Worker {
        <T> T getComponent(Class<T> componentClass);
    }
}
