/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin;

public interface Plugin {
    PluginInformation getPluginInformation();

    /**
     * Throws here; the real Plugin returns its key.
     */
    default String getKey() {
        throw new UnsupportedOperationException("this plug-in has no key");
    }

    default String getName() {
        return getKey();
    }
    PluginState getPluginState();
    ModuleDescriptor<?> getModuleDescriptor(String key);
    java.util.Collection<ModuleDescriptor<?>> getModuleDescriptors();
    ClassLoader getClassLoader();

    /** A class of the plug-in, by name. */
    @SuppressWarnings("unchecked")
    default <T> Class<T> loadClass(String clazz, Class<?> callingClass) throws ClassNotFoundException {
        return (Class<T>) Class.forName(clazz, true, getClassLoader());
    }
}
