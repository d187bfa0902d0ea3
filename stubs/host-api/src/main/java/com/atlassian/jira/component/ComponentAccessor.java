/* Stand-in for the issue-tracker host API (no registry serves it): the host's static component look-up, filled by the launcher. */
package com.atlassian.jira.component;

import com.atlassian.jira.security.JiraAuthenticationContext;

public class ComponentAccessor {
    public interface Worker {
        <T> T getComponent(Class<T> componentClass);
    }

    private static volatile Worker ourWorker;

    public static void initialiseWorker(Worker worker) {
        ourWorker = worker;
    }

    public static <T> T getComponent(Class<T> componentClass) {
        Worker worker = ourWorker;
        return worker == null ? null : worker.getComponent(componentClass);
    }

    public static <T> T getComponentOfType(Class<T> componentClass) {
        return getComponent(componentClass);
    }

    public static <T> T getOSGiComponentInstanceOfType(Class<T> componentClass) {
        return getComponent(componentClass);
    }

    public static JiraAuthenticationContext getJiraAuthenticationContext() {
        return getComponent(JiraAuthenticationContext.class);
    }
}
