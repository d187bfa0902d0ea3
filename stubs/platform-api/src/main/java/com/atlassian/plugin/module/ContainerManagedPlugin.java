/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.module;

import com.atlassian.plugin.Plugin;

/** A plug-in whose components live in its own container. */
public interface ContainerManagedPlugin extends Plugin {
    ContainerAccessor getContainerAccessor();
}
