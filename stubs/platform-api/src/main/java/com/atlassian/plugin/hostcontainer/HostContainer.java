/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.hostcontainer;

/** Makes objects with the host's components. */
public interface HostContainer {
    <T> T create(Class<T> moduleClass);
}
