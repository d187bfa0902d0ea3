/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

public class PluginUpgradedEvent {
    private final Plugin myPlugin;

    public PluginUpgradedEvent(Plugin plugin) {
        myPlugin = plugin;
    }

    public Plugin getPlugin() {
        return myPlugin;
    }
}
