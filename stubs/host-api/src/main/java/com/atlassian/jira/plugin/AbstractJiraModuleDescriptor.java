/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.plugin;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.template.TemplateSources;
import com.atlassian.jira.template.VelocityTemplatingEngine;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A module descriptor of the host: reads the key, the module class, the params and the resources
 * of its element, and creates the module through the plug-in's module factory on first use.
 */
public abstract class AbstractJiraModuleDescriptor<T> implements ModuleDescriptor<T> {
    protected final ModuleFactory moduleFactory;
    private final JiraAuthenticationContext myAuthenticationContext;
    private Plugin myPlugin;
    private String myKey;
    private String myName;
    private String myDescription;
    private String myModuleClassName;
    private final Map<String, String> myParams = new HashMap<>();
    private final Map<String, String> myResourceLocations = new HashMap<>();
    private final java.util.List<com.atlassian.plugin.elements.ResourceDescriptor> myResources = new java.util.ArrayList<>();
    private volatile boolean myEnabled;
    private boolean myEnabledByDefault = true;
    private volatile T myModule;

    protected AbstractJiraModuleDescriptor(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
        myAuthenticationContext = authenticationContext;
        this.moduleFactory = moduleFactory;
    }

    public void init(Plugin plugin, org.dom4j.Element element) throws PluginParseException {
        myPlugin = plugin;
        // A missing key attribute is accepted here, while the plugins framework rejects it with a
        // PluginParseException.
        myKey = element.attributeValue("key");
        myName = element.attributeValue("name");
        myModuleClassName = element.attributeValue("class");
        myDescription = element.elementTextTrim("description");
        myEnabledByDefault = !"disabled".equalsIgnoreCase(element.attributeValue("state"));
        for (Object o : element.elements("param")) {
            org.dom4j.Element p = (org.dom4j.Element) o;
            myParams.put(p.attributeValue("name"), p.attributeValue("value") != null ? p.attributeValue("value") : p.getTextTrim());
        }
        for (Object o : element.elements("resource")) {
            org.dom4j.Element r = (org.dom4j.Element) o;
            myResourceLocations.put(r.attributeValue("name"), r.attributeValue("location"));
            myResources.add(new com.atlassian.plugin.elements.ResourceDescriptor(r.attributeValue("type"), r.attributeValue("name"), r.attributeValue("location")));
        }
    }

    public void init(Plugin plugin, com.atlassian.plugin.module.Element element) throws PluginParseException {
        myPlugin = plugin;
        myKey = element.attributeValue("key");
        myName = element.attributeValue("name");
        myModuleClassName = element.attributeValue("class");
        com.atlassian.plugin.module.Element description = element.element("description");
        myDescription = description == null ? null : description.getTextTrim();
        myEnabledByDefault = !"disabled".equalsIgnoreCase(element.attributeValue("state"));
        for (com.atlassian.plugin.module.Element p : element.elements("param")) {
            myParams.put(p.attributeValue("name"), p.attributeValue("value") != null ? p.attributeValue("value") : p.getTextTrim());
        }
        for (com.atlassian.plugin.module.Element r : element.elements("resource")) {
            myResourceLocations.put(r.attributeValue("name"), r.attributeValue("location"));
            myResources.add(new com.atlassian.plugin.elements.ResourceDescriptor(r.attributeValue("type"), r.attributeValue("name"), r.attributeValue("location")));
        }
    }

    public com.atlassian.plugin.elements.ResourceDescriptor getResourceDescriptor(String type, String name) {
        for (com.atlassian.plugin.elements.ResourceDescriptor r : myResources) {
            if (java.util.Objects.equals(type, r.getType()) && java.util.Objects.equals(name, r.getName())) return r;
        }
        return null;
    }

    /** The text of the module's description element, or null. */
    public String getDescription() {
        return myDescription;
    }

    public T getModule() {
        T module = myModule;
        if (module == null) {
            synchronized (this) {
                if (myModule == null) myModule = moduleFactory.createModule(myModuleClassName, this);
                module = myModule;
            }
        }
        return module;
    }

    @SuppressWarnings("unchecked")
    public Class<T> getModuleClass() {
        try {
            return myModuleClassName == null ? null : (Class<T>) Class.forName(myModuleClassName, false, myPlugin.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new PluginParseException("module class not found: " + myModuleClassName);
        }
    }

    public void enabled() { myEnabled = true; }

    public void disabled() { myEnabled = false; }

    public void destroy() { myModule = null; }

    public boolean isEnabled() { return myEnabled; }

    /** A module is enabled with its plug-in unless its element says state="disabled". */
    public boolean isEnabledByDefault() { return myEnabledByDefault; }

    public String getKey() { return myKey; }

    public String getName() { return myName; }

    public Plugin getPlugin() { return myPlugin; }

    public String getPluginKey() { return myPlugin == null ? null : myPlugin.getKey(); }

    public String getCompleteKey() { return getPluginKey() + ":" + myKey; }

    public Map<String, String> getParams() { return Collections.unmodifiableMap(myParams); }

    public I18nHelper getI18nBean() { return myAuthenticationContext.getI18nHelper(); }

    /**
     * The named resource of this module: a velocity resource rendered with the params by the host's templating engine,
     * any other the text as it is. Null when the module has no such resource.
     */
    public String getHtml(String resourceName) {
        return getHtml(resourceName, Collections.emptyMap());
    }

    public String getHtml(String resourceName, Map<String, ?> params) {
        String location = myResourceLocations.get(resourceName);
        if (location == null) return null;
        if (getResourceDescriptor("velocity", resourceName) != null) {
            return ComponentAccessor.getComponent(VelocityTemplatingEngine.class)
                .render(TemplateSources.file(getCompleteKey() + "/" + location)).applying(new HashMap<>(params)).asHtml();
        }
        try (InputStream in = myPlugin.getClassLoader().getResourceAsStream(location)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + location, e);
        }
    }
}
