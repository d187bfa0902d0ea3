/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.sal.api.lifecycle;

/** A component told when the host has started the plug-in. */
public interface LifecycleAware {
    void onStart();

    default void onStop() {
    }
}
