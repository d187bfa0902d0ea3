/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.event.api;

/** Publishes events to the listeners it registers. */
public interface EventPublisher extends EventListenerRegistrar {
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
