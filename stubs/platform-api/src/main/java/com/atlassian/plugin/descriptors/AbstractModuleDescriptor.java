/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.descriptors;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.Element;
import com.atlassian.plugin.module.ModuleFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A module descriptor: reads the key, name, class and params of its element and loads the module class
 * ({@link #loadClass}); the subclass makes the module.
 */
public abstract class AbstractModuleDescriptor<T> implements ModuleDescriptor<T> {
    protected final ModuleFactory moduleFactory;
    protected Class<T> moduleClass;
    protected String moduleClassName;
    private Plugin plugin;
    private String key;
    private String name;
    private boolean enabledByDefault = true;
    private volatile boolean enabled;
    private final Map<String, String> params = new HashMap<>();

    protected AbstractModuleDescriptor(ModuleFactory moduleFactory) {
        this.moduleFactory = moduleFactory;
    }

    public void init(Plugin plugin, Element element) throws PluginParseException {
        this.plugin = plugin;
        key = element.attributeValue("key");
        name = element.attributeValue("name");
        moduleClassName = element.attributeValue("class");
        enabledByDefault = !"disabled".equalsIgnoreCase(element.attributeValue("state"));
        for (Element p : element.elements("param")) {
            params.put(p.attributeValue("name"), p.attributeValue("value") != null ? p.attributeValue("value") : p.getTextTrim());
        }
        if (moduleClassName != null) {
            loadClass(plugin, moduleClassName);
        }
    }

    /** Loads the module class from the plug-in; a class it cannot load fails the module. */
    protected void loadClass(Plugin plugin, String clazz) throws PluginParseException {
        try {
            moduleClass = plugin.loadClass(clazz, getClass());
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            throw new PluginParseException("cannot load class " + clazz, e);
        }
    }

    public abstract T getModule();

    public Class<T> getModuleClass() { return moduleClass; }

    public void enabled() { enabled = true; }

    public void disabled() { enabled = false; }

    public boolean isEnabled() { return enabled; }

    public boolean isEnabledByDefault() { return enabledByDefault; }

    public String getKey() { return key; }

    public String getName() { return name; }

    public Plugin getPlugin() { return plugin; }

    public String getPluginKey() { return plugin == null ? null : plugin.getKey(); }

    public String getCompleteKey() { return getPluginKey() + ":" + key; }

    public Map<String, String> getParams() { return Collections.unmodifiableMap(params); }
}
