/* Stand-in for the hosts' plug-in runtime (no registry serves it): plug-in and module states, and the event bus. */
package launcher;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.event.events.PluginDisabledEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The loaded plug-ins and the on/off state of each module (the host's own modules too), and the bus
 * that carries plug-in and host events to registered listeners' annotated one-argument methods.
 */
public class PluginSystem implements PluginAccessor, PluginController, PluginEventManager, EventPublisher {
    private final Map<String, LoadedPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, Boolean> moduleStates = new ConcurrentHashMap<>();
    private final List<Object> listeners = new CopyOnWriteArrayList<>();
    /** The module types that the enabled plug-ins declare. */
    final ModuleTypes moduleTypes = new ModuleTypes(this);
    /** The host's own texts (its i18n keys that plug-ins and their views look up), or null. */
    private volatile java.util.ResourceBundle hostTexts;

    synchronized void add(LoadedPlugin plugin) {
        plugins.put(plugin.getKey(), plugin);
        for (PluginDescriptor.Module module : plugin.descriptor.modules) {
            moduleStates.put(module.completeKey(), !"disabled".equals(module.attr("state")));
        }
    }

    /** A module of the host itself that plug-ins may turn on and off. */
    public void addHostModule(String completeKey, boolean enabled) {
        moduleStates.put(completeKey, enabled);
    }

    /** Sets the host's own texts, read after the enabled plug-ins' ones. */
    public void setHostTexts(java.util.ResourceBundle texts) {
        hostTexts = texts;
    }

    /** The host's own text of a key, or null. */
    public String hostText(String key) {
        java.util.ResourceBundle texts = hostTexts;
        return texts != null && texts.containsKey(key) ? texts.getString(key) : null;
    }

    public synchronized List<LoadedPlugin> enabledPlugins() {
        List<LoadedPlugin> result = new ArrayList<>();
        for (LoadedPlugin plugin : plugins.values()) {
            if (plugin.isEnabled()) {
                result.add(plugin);
            }
        }
        return result;
    }

    /** A public component of an enabled plug-in other than the asking one, of the type; null when there is none. */
    Object publicComponent(Class<?> type, LoadedPlugin asking) {
        for (LoadedPlugin plugin : enabledPlugins()) {
            Object component = plugin == asking ? null : plugin.publicComponent(type);
            if (component != null) {
                return component;
            }
        }
        return null;
    }

    @Override
    public <M> List<M> getEnabledModulesByClass(Class<M> moduleClass) {
        List<M> result = new ArrayList<>();
        for (LoadedPlugin plugin : enabledPlugins()) {
            result.addAll(plugin.enabledModulesByClass(moduleClass));
        }
        return result;
    }

    /** The enabled module descriptors of the enabled plug-ins that are of the descriptor class. */
    @Override
    public <D> List<D> getEnabledModuleDescriptorsByClass(Class<D> descriptorClass) {
        List<D> result = new ArrayList<>();
        for (LoadedPlugin plugin : enabledPlugins()) {
            for (com.atlassian.plugin.ModuleDescriptor<?> descriptor : plugin.getModuleDescriptors()) {
                if (descriptorClass.isInstance(descriptor) && descriptor.isEnabled()
                        && isPluginModuleEnabled(descriptor.getCompleteKey())) {
                    result.add(descriptorClass.cast(descriptor));
                }
            }
        }
        return result;
    }

    @Override
    public com.atlassian.plugin.ModuleDescriptor<?> getPluginModule(String completeKey) {
        int colon = completeKey.indexOf(':');
        com.atlassian.plugin.Plugin plugin = colon < 0 ? null : getPlugin(completeKey.substring(0, colon));
        return plugin == null ? null : plugin.getModuleDescriptor(completeKey.substring(colon + 1));
    }

    @Override
    public com.atlassian.plugin.ModuleDescriptor<?> getEnabledPluginModule(String completeKey) {
        com.atlassian.plugin.ModuleDescriptor<?> descriptor = getPluginModule(completeKey);
        return descriptor != null && descriptor.isEnabled() ? descriptor : null;
    }

    @Override
    public java.util.Collection<com.atlassian.plugin.Plugin> getEnabledPlugins() {
        return new ArrayList<>(enabledPlugins());
    }

    @Override
    public com.atlassian.plugin.Plugin getEnabledPlugin(String key) {
        LoadedPlugin plugin = getPlugin(key);
        return plugin != null && plugin.isEnabled() ? plugin : null;
    }

    @Override
    public void disablePluginWithoutPersisting(String key) {
        // No state outlives the run here, so this acts as disablePlugin does; the Atlassian
        // controller differs, persisting the disabled state only for disablePlugin.
        disablePlugin(key);
    }

    public synchronized LoadedPlugin getPlugin(String key) {
        return plugins.get(key);
    }

    @Override
    public boolean isPluginEnabled(String key) {
        LoadedPlugin plugin = getPlugin(key);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public boolean isPluginModuleEnabled(String completeKey) {
        String pluginKey = completeKey.substring(0, Math.max(0, completeKey.indexOf(':')));
        LoadedPlugin plugin = getPlugin(pluginKey);
        return (plugin == null || plugin.isEnabled()) && Boolean.TRUE.equals(moduleStates.get(completeKey));
    }

    @Override
    public void enablePlugins(String... keys) {
        for (String key : keys) {
            LoadedPlugin plugin = getPlugin(key);
            if (plugin != null && !plugin.isEnabled()) {
                plugin.enable();
                // as the host, each of its enabled modules is told on before the plug-in
                for (com.atlassian.plugin.ModuleDescriptor<?> module : plugin.getModuleDescriptors()) {
                    if (module.isEnabled()) {
                        broadcast(new com.atlassian.plugin.event.events.PluginModuleEnabledEvent(module));
                    }
                }
                broadcast(new PluginEnabledEvent(plugin));
                plugin.started();
            }
        }
    }

    @Override
    public void disablePlugin(String key) {
        LoadedPlugin plugin = getPlugin(key);
        if (plugin != null && plugin.isEnabled()) {
            List<com.atlassian.plugin.ModuleDescriptor<?>> modules = new ArrayList<>();
            for (com.atlassian.plugin.ModuleDescriptor<?> module : plugin.getModuleDescriptors()) {
                if (module.isEnabled()) {
                    modules.add(module);
                }
            }
            plugin.disable();
            // as the host, each module that was on is told off before the plug-in
            for (com.atlassian.plugin.ModuleDescriptor<?> module : modules) {
                broadcast(new com.atlassian.plugin.event.events.PluginModuleDisabledEvent(module));
            }
            broadcast(new PluginDisabledEvent(plugin));
        }
    }

    /** Turns the module on, then tells the listeners (the module enabled event, with its descriptor). */
    @Override
    public void enablePluginModule(String completeKey) {
        if (moduleStates.replace(completeKey, false, true) && getPluginModule(completeKey) != null) {
            broadcast(new com.atlassian.plugin.event.events.PluginModuleEnabledEvent(getPluginModule(completeKey)));
        }
    }

    /** Turns the module off, then tells the listeners (the module disabled event, with its descriptor). */
    @Override
    public void disablePluginModule(String completeKey) {
        if (moduleStates.replace(completeKey, true, false) && getPluginModule(completeKey) != null) {
            broadcast(new com.atlassian.plugin.event.events.PluginModuleDisabledEvent(getPluginModule(completeKey)));
        }
    }

    @Override
    public void register(Object listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void unregister(Object listener) {
        listeners.remove(listener);
    }

    @Override
    public void publish(Object event) {
        broadcast(event);
    }

    @Override
    public void broadcast(Object event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                boolean annotated = method.isAnnotationPresent(PluginEventListener.class) || method.isAnnotationPresent(EventListener.class);
                if (annotated && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (InvocationTargetException e) {
                        System.err.println("Listener " + method + " failed: " + e.getCause());
                        e.getCause().printStackTrace();
                    } catch (IllegalAccessException e) {
                        System.err.println("Listener " + method + " cannot be called: " + e);
                    }
                }
            }
        }
    }

    /** Plug-in key to enabled state, and module key to enabled state, for the admin page. */
    public synchronized Map<String, Boolean> moduleStates(String pluginKey) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        LoadedPlugin plugin = plugins.get(pluginKey);
        if (plugin != null) {
            for (PluginDescriptor.Module module : plugin.descriptor.modules) {
                if (!module.key.isEmpty()) {
                    result.put(module.key, isPluginModuleEnabled(module.completeKey()));
                }
            }
        }
        return result;
    }
}
