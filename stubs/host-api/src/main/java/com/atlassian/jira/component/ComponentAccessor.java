/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.component;

/** Static access to the host's components; the host sets the worker that answers at start. */
public final class ComponentAccessor {
    public interface Worker {
        <T> T getComponent(Class<T> componentClass);
    }

    private static volatile Worker worker;

    private ComponentAccessor() {
    }

    public static void initialiseWorker(Worker componentAccessorWorker) {
        worker = componentAccessorWorker;
    }

    public static <T> T getComponent(Class<T> componentClass) {
        Worker w = worker;
        if (w == null) {
            throw new IllegalStateException("ComponentAccessor has not been initialised");
        }
        return w.getComponent(componentClass);
    }
}
