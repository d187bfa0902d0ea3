/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.ModuleDescriptor;

public class PluginModuleEnabledEvent {
    private final ModuleDescriptor<?> myModule;

    public PluginModuleEnabledEvent(ModuleDescriptor<?> module) {
        myModule = module;
    }

    public ModuleDescriptor getModule() {
        return myModule;
    }
}
