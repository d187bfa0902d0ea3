/* Stand-in for the hosts' plug-in runtime (no registry serves it): a module of a loaded plug-in, as its descriptor. */
package launcher;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * One module of a plug-in's descriptor: its key, params and state; its module object is the plug-in's component
 * (for a component module) or one object of its class made from the components while the plug-in stays enabled.
 * An "ao" module also gives its configuration, the entity classes it lists.
 */
public class PluginModule implements ModuleDescriptor<Object> {
    private final LoadedPlugin plugin;
    private final PluginSystem system;
    private final PluginDescriptor.Module module;

    PluginModule(LoadedPlugin plugin, PluginSystem system, PluginDescriptor.Module module) {
        this.plugin = plugin;
        this.system = system;
        this.module = module;
    }

    @Override
    public String getKey() {
        return module.key;
    }

    @Override
    public String getCompleteKey() {
        return module.completeKey();
    }

    @Override
    public Plugin getPlugin() {
        return plugin;
    }

    @Override
    public String getPluginKey() {
        return plugin.getKey();
    }

    @Override
    public String getName() {
        return module.attr("name");
    }

    @Override
    public Map<String, String> getParams() {
        return LoadedPlugin.params(module, null);
    }

    @Override
    public boolean isEnabledByDefault() {
        return !"disabled".equals(module.attr("state"));
    }

    @Override
    public boolean isEnabled() {
        return plugin.isEnabled() && system.isPluginModuleEnabled(getCompleteKey());
    }

    @Override
    @SuppressWarnings("unchecked")
    public Class<Object> getModuleClass() {
        String className = module.attr("class");
        return className == null ? null : (Class<Object>) plugin.loadClass(className);
    }

    @Override
    public Object getModule() {
        Class<Object> moduleClass = getModuleClass();
        if (moduleClass == null) {
            return null;
        }
        if (module.type.equals("component") || module.type.equals("listener")) {
            return plugin.injector().component(plugin.componentKey(module));
        }
        return plugin.moduleInstance(getCompleteKey(), () -> plugin.injector().create(moduleClass));
    }

    /** The configuration of an "ao" module. */
    public Configuration getConfiguration() {
        return new Configuration();
    }

    public class Configuration {
        /** The entity classes the module lists. */
        public Set<Class<?>> getEntities() {
            Set<Class<?>> entities = new LinkedHashSet<>();
            for (String entity : module.texts("entity")) {
                entities.add(plugin.loadClass(entity));
            }
            return entities;
        }
    }

    @Override
    public String toString() {
        return getCompleteKey();
    }
}
