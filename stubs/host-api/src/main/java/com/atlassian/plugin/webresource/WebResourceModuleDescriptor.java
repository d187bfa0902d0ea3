/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. Kept with the
   host's API because it reads the module's dom4j element, as the host's module descriptors do. */
package com.atlassian.plugin.webresource;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.hostcontainer.HostContainer;
import com.atlassian.plugin.module.ModuleFactory;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A web resource module: the contexts it belongs to and what it depends on. Its element gives the key and name; a
 * subclass gives the contexts and dependencies.
 */
public abstract class WebResourceModuleDescriptor implements ModuleDescriptor<Void> {
    protected final ModuleFactory moduleFactory;
    protected final HostContainer hostContainer;
    private Plugin myPlugin;
    private String myKey;
    private String myName;
    private volatile boolean myEnabled;

    protected WebResourceModuleDescriptor(ModuleFactory moduleFactory, HostContainer hostContainer) {
        this.moduleFactory = moduleFactory;
        this.hostContainer = hostContainer;
    }

    public void init(Plugin plugin, org.dom4j.Element element) throws PluginParseException {
        myPlugin = plugin;
        myKey = element.attributeValue("key");
        myName = element.attributeValue("name");
    }

    public void enabled() { myEnabled = true; }

    public void disabled() { myEnabled = false; }

    public abstract Set<String> getContexts();

    public abstract List<String> getDependencies();

    public String getKey() { return myKey; }

    public String getCompleteKey() { return getPluginKey() + ":" + myKey; }

    public Plugin getPlugin() { return myPlugin; }

    /** A web resource module makes no module object. */
    public Void getModule() { return null; }

    public boolean isEnabled() { return myEnabled; }

    public String getPluginKey() { return myPlugin == null ? null : myPlugin.getKey(); }

    /**
     * Always empty here, unlike the platform's descriptors, which give the element's param
     * children.
     */
    public Map<String, String> getParams() { return Collections.emptyMap(); }

    public Class<Void> getModuleClass() { return Void.class; }

    public String getName() { return myName; }

    public boolean isEnabledByDefault() { return true; }
}
