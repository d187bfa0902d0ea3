/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.event.api;

/** Registers listeners of events. */
public interface EventListenerRegistrar {
    void register(Object listener);
    void unregister(Object listener);
}
