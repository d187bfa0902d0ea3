/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin;

public interface PluginAccessor {
    <M> java.util.List<M> getEnabledModulesByClass(Class<M> moduleClass);
    Plugin getPlugin(String key);

    /**
     * Throws here; the real accessor tells whether it is enabled.
     */
    default boolean isPluginEnabled(String key) {
        throw new UnsupportedOperationException("plug-in states are not known here");
    }

    default boolean isPluginModuleEnabled(String completeKey) {
        throw new UnsupportedOperationException("module states are not known here");
    }
    Plugin getEnabledPlugin(String pluginKey);

    default <D> java.util.List<D> getEnabledModuleDescriptorsByClass(Class<D> descriptorClass) {
        throw new UnsupportedOperationException("module descriptors are not known here");
    }
    java.util.Collection<Plugin> getEnabledPlugins();

    default ModuleDescriptor<?> getEnabledPluginModule(String completeKey) {
    return null;
    }

    default ModuleDescriptor<?> getPluginModule(String completeKey) {
    return null;
    }
}
