/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.event.events;

public class PluginDisabledEvent {
    private final com.atlassian.plugin.Plugin myPlugin;

    public PluginDisabledEvent(com.atlassian.plugin.Plugin plugin) { myPlugin = plugin; }

    public com.atlassian.plugin.Plugin getPlugin() { return myPlugin; }
}
