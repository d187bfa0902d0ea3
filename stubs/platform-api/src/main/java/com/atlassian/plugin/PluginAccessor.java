/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin;

public interface PluginAccessor {
    Plugin getPlugin(String key);

    default boolean isPluginEnabled(String key) {
        throw new UnsupportedOperationException("plug-in states are not known here");
    }

    default boolean isPluginModuleEnabled(String completeKey) {
        throw new UnsupportedOperationException("module states are not known here");
    }
    default Plugin getEnabledPlugin(String pluginKey) { throw new UnsupportedOperationException(); }
    default java.util.Collection<Plugin> getEnabledPlugins() { throw new UnsupportedOperationException(); }
}
