/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin;

public interface Plugin {
    PluginInformation getPluginInformation();

    default String getKey() {
        throw new UnsupportedOperationException("this plug-in has no key");
    }

    default String getName() {
        return getKey();
    }
    default PluginState getPluginState() { throw new UnsupportedOperationException(); }
    default ModuleDescriptor<?> getModuleDescriptor(String key) { throw new UnsupportedOperationException(); }
    default java.util.Collection<ModuleDescriptor<?>> getModuleDescriptors() { throw new UnsupportedOperationException(); }
    default ClassLoader getClassLoader() { throw new UnsupportedOperationException(); }
}
