/* Stand-in for the hosts' plug-in runtime (no registry serves it): one plug-in, its classes, components and modules. */
package launcher;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.internal.H2ActiveObjects;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import net.java.ao.RawEntity;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.function.Supplier;

/**
 * A plug-in read from its descriptor. Enabling it makes its components (and listener modules) anew,
 * registering listeners on the event bus; disabling drops them. Other modules (servlets, actions,
 * context providers, conditions) are made from its components when used.
 */
public class LoadedPlugin implements Plugin {
    public final PluginDescriptor descriptor;
    public final ClassLoader classLoader;
    /** The plug-in's folder or jar. */
    public final java.nio.file.Path location;
    private final HostServices host;
    private final PluginSystem system;
    private final Map<Class<?>, Object> provided = new HashMap<>();
    private volatile Injector injector;
    private final Map<String, Object> moduleInstances = new HashMap<>();

    LoadedPlugin(PluginDescriptor descriptor, java.nio.file.Path location, ClassLoader classLoader, HostServices host, PluginSystem system) {
        this.descriptor = descriptor;
        this.location = location;
        this.classLoader = classLoader;
        this.host = host;
        this.system = system;
    }

    @Override
    public String getKey() {
        return descriptor.key;
    }

    @Override
    public String getName() {
        return descriptor.name;
    }

    @Override
    public PluginInformation getPluginInformation() {
        // Only the version is filled in from the descriptor. A real plug-in's information also
        // carries the description, vendor and parameters of its plugin-info element.
        PluginInformation information = new PluginInformation();
        information.setVersion(descriptor.version);
        return information;
    }

    public boolean isEnabled() {
        return injector != null;
    }

    @Override
    public com.atlassian.plugin.PluginState getPluginState() {
        // Only ENABLED or DISABLED ever comes back. The framework's PluginState also has
        // in-between states such as ENABLING and DISABLING, which this stub never reports.
        return isEnabled() ? com.atlassian.plugin.PluginState.ENABLED : com.atlassian.plugin.PluginState.DISABLED;
    }

    @Override
    public ClassLoader getClassLoader() {
        return classLoader;
    }

    @Override
    public com.atlassian.plugin.ModuleDescriptor<?> getModuleDescriptor(String key) {
        for (PluginDescriptor.Module module : descriptor.modules) {
            if (module.key.equals(key)) {
                return descriptorOf(module);
            }
        }
        return null;
    }

    @Override
    public java.util.Collection<com.atlassian.plugin.ModuleDescriptor<?>> getModuleDescriptors() {
        List<com.atlassian.plugin.ModuleDescriptor<?>> result = new ArrayList<>();
        for (PluginDescriptor.Module module : descriptor.modules) {
            if (!module.key.isEmpty()) {
                result.add(descriptorOf(module));
            }
        }
        return result;
    }

    /** The module's descriptor: of the class a plug-in's module-type declares for its type, else a plain one. */
    private com.atlassian.plugin.ModuleDescriptor<?> descriptorOf(PluginDescriptor.Module module) {
        // A new descriptor object comes back on every call, and a plain one while the plug-in is
        // disabled, so two calls for one module never give the same instance.
        ModuleTypes.Typed typed = isEnabled() ? system.moduleTypes.descriptor(this, module) : null;
        return typed != null ? typed.descriptor : new PluginModule(this, system, module);
    }

    /** The key a component (or listener) module is declared under: its interface, or its class when it has none. */
    Class<?> componentKey(PluginDescriptor.Module module) {
        List<String> interfaces = module.texts("interface");
        return loadClass(interfaces.isEmpty() ? module.attr("class") : interfaces.get(0));
    }

    /** A test's own component for the key (an interface or class the descriptor declares). */
    void provide(Class<?> key, Object instance) {
        provided.put(key, instance);
    }

    public Class<?> loadClass(String name) {
        try {
            return Class.forName(name.trim(), true, classLoader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Plug-in " + getKey() + " has no class " + name, e);
        }
    }

    @SuppressWarnings("unchecked")
    synchronized void enable() {
        Injector made = new Injector(host, type -> system.publicComponent(type, this));
        // the plug-in's own ActiveObjects (its tables), on the host's database
        ActiveObjects activeObjects = host.find(ActiveObjects.class) instanceof H2ActiveObjects
                ? ((H2ActiveObjects) host.find(ActiveObjects.class)).forPlugin(getKey()) : host.find(ActiveObjects.class);
        if (activeObjects != null && !descriptor.modules("ao").isEmpty()) {
            made.provide(ActiveObjects.class, activeObjects);
        }
        // the plug-in's own licence, as the host's plug-in manager tells each plug-in its own
        if (host.find(PluginLicenseManager.class) instanceof InMemoryPluginLicenseManager) {
            made.provide(PluginLicenseManager.class, ((InMemoryPluginLicenseManager) host.find(PluginLicenseManager.class)).forPlugin(getKey()));
        }
        for (PluginDescriptor.Module module : descriptor.modules) {
            if (module.type.equals("component") || module.type.equals("listener")) {
                made.declare(componentKey(module), loadClass(module.attr("class")));
            }
            if (module.type.equals("ao") && activeObjects != null) {
                // the plug-in's ActiveObjects makes the tables of its entities
                List<Class<? extends RawEntity<?>>> entities = new ArrayList<>();
                for (String entity : module.texts("entity")) {
                    entities.add((Class<? extends RawEntity<?>>) loadClass(entity).asSubclass(RawEntity.class));
                }
                activeObjects.migrate(entities.toArray(new Class[0]));
            }
        }
        provided.forEach(made::provide);
        made.createAll();
        for (Object component : made.createdComponents()) {
            if (component instanceof InitializingBean) {
                try {
                    ((InitializingBean) component).afterPropertiesSet();
                } catch (Exception e) {
                    throw new IllegalStateException("Component " + component.getClass().getName() + " failed to start", e);
                }
            }
        }
        for (PluginDescriptor.Module module : descriptor.modules("listener")) {
            List<String> interfaces = module.texts("interface");
            system.register(made.component(loadClass(interfaces.isEmpty() ? module.attr("class") : interfaces.get(0))));
        }
        moduleInstances.clear();
        injector = made;
    }

    /** The plug-in's public="true" component that is of the type, or null. */
    Object publicComponent(Class<?> type) {
        for (PluginDescriptor.Module module : descriptor.modules("component")) {
            if ("true".equals(module.attr("public"))) {
                List<String> interfaces = module.texts("interface");
                Class<?> key = loadClass(interfaces.isEmpty() ? module.attr("class") : interfaces.get(0));
                if (type.isAssignableFrom(loadClass(module.attr("class")))) {
                    return injector().component(key);
                }
            }
        }
        return null;
    }

    /** After the plug-in-enabled event: its lifecycle components are told that it started. */
    void started() {
        for (Object component : injector.createdComponents()) {
            if (component instanceof LifecycleAware) {
                ((LifecycleAware) component).onStart();
            }
        }
    }

    synchronized void disable() {
        Injector old = injector;
        injector = null;
        moduleInstances.clear();
        for (Object component : old.createdComponents()) {
            if (component instanceof LifecycleAware) {
                ((LifecycleAware) component).onStop();
            }
            if (component instanceof DisposableBean) {
                try {
                    ((DisposableBean) component).destroy();
                } catch (Exception e) {
                    System.err.println("Component " + component.getClass().getName() + " failed to stop: " + e);
                }
            }
        }
    }

    public Injector injector() {
        Injector current = injector;
        if (current == null) {
            throw new IllegalStateException("Plug-in " + getKey() + " is disabled");
        }
        return current;
    }

    /** The component declared under the key, or one of that type. */
    public <T> T component(Class<T> type) {
        return type.cast(injector().resolve(type, null));
    }

    /** One instance a module (a servlet, a filter, a context provider), kept while the plug-in stays enabled. */
    public synchronized Object moduleInstance(String id, Supplier<Object> maker) {
        Object instance = moduleInstances.get(id);
        if (instance == null) {
            instance = maker.get();
            moduleInstances.put(id, instance);
        }
        return instance;
    }

    /** The value of a key in the plug-in's i18n resources, or null. */
    public String text(String key, Locale locale) {
        for (PluginDescriptor.Module module : descriptor.modules("resource")) {
            if ("i18n".equals(module.attr("type"))) {
                try {
                    return ResourceBundle.getBundle(module.attr("location"), locale, classLoader).getString(key);
                } catch (MissingResourceException e) {
                    // not in this bundle
                }
            }
        }
        return null;
    }

    /** A module's param elements as a map. */
    public static Map<String, String> params(PluginDescriptor.Module module, Element element) {
        Map<String, String> params = new HashMap<>();
        for (Element param : PluginDescriptor.children(element == null ? module.element : element, "param")) {
            params.put(param.getAttribute("name"), param.hasAttribute("value") ? param.getAttribute("value") : param.getTextContent().trim());
        }
        return params;
    }

    /**
     * The module objects of this plug-in's enabled modules whose class is of the type; a component module's object is
     * the component itself (as the host's component descriptors answer it, e.g. the caching components that a cache
     * clear reaches).
     */
    public <M> List<M> enabledModulesByClass(Class<M> moduleClass) {
        List<M> result = new ArrayList<>();
        for (PluginDescriptor.Module module : descriptor.modules) {
            String className = module.attr("class");
            if (className == null || className.isEmpty() || !isEnabled()
                    || !system.isPluginModuleEnabled(module.completeKey())) {
                continue;
            }
            Class<?> implementation = loadClass(className);
            if (module.type.equals("component")) {
                if (moduleClass.isAssignableFrom(implementation)) {
                    result.add(moduleClass.cast(injector().component(componentKey(module))));
                }
            } else if (moduleClass.isAssignableFrom(implementation)) {
                result.add(moduleClass.cast(moduleInstance(module.completeKey(), () -> injector().create(implementation))));
            }
        }
        return result;
    }

    public List<PluginDescriptor.Module> enabledModules(String type) {
        List<PluginDescriptor.Module> result = new ArrayList<>();
        for (PluginDescriptor.Module module : descriptor.modules(type)) {
            if (isEnabled() && system.isPluginModuleEnabled(module.completeKey())) {
                result.add(module);
            }
        }
        return result;
    }
}
