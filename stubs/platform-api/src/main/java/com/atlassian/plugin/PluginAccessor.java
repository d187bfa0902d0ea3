/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin;

public interface PluginAccessor {
    <M> java.util.List<M> getEnabledModulesByClass(Class<M> moduleClass);
    Plugin getPlugin(String key);
    Plugin getEnabledPlugin(String pluginKey);
    boolean isPluginEnabled(String key);
    java.util.Collection<Plugin> getEnabledPlugins();
}
