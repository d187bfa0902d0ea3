/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.osgi.module;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ContainerManagedPlugin;
import com.atlassian.plugin.module.ModuleFactory;

/** Makes a module by taking the bean of that name from the container of the module's plug-in. */
public class BeanPrefixModuleFactory implements ModuleFactory {
    @Override
    @SuppressWarnings("unchecked")
    public <T> T createModule(String name, ModuleDescriptor<T> moduleDescriptor) throws PluginParseException {
        Plugin plugin = moduleDescriptor.getPlugin();
        if (!(plugin instanceof ContainerManagedPlugin)) {
            throw new PluginParseException("Failed to resolve '" + name + "': plug-in " + (plugin == null ? null : plugin.getKey())
                + " has no container");
        }
        return (T) ((ContainerManagedPlugin) plugin).getContainerAccessor().getBean(name);
    }
}
