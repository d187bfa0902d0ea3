/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.event.events;

public interface PluginEvent {
    com.atlassian.plugin.Plugin getPlugin();
}
