/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.module;

public interface ModuleFactory {
    /** The factory of descriptors that make their modules themselves: it makes none. */
    ModuleFactory LEGACY_MODULE_FACTORY = new ModuleFactory() {
        @Override
        public <T> T createModule(String name, com.atlassian.plugin.ModuleDescriptor<T> moduleDescriptor) {
            throw new UnsupportedOperationException("Module creation is not supported for legacy modules");
        }
    };

    <T> T createModule(String name, com.atlassian.plugin.ModuleDescriptor<T> moduleDescriptor) throws com.atlassian.plugin.PluginParseException;
}
