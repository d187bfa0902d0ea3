/* Stand-in for the hosts' plug-in runtime (no registry serves it): module types that plug-ins declare (module-type). */
package launcher;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.module.Element;
import com.atlassian.plugin.module.ModuleFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A plug-in's {@code <module-type key="T" class="D"/>} makes each {@code <T>} module of the enabled plug-ins a
 * descriptor of class D: made once per enabling of the module's plug-in (its constructor given the host's services
 * and the declaring plug-in's components, and a module factory that makes module classes from the module's
 * plug-in's components), then {@code init(plugin, element)}: the nearest init that the descriptor's class (or a
 * superclass) declares, on a host before 10 the one of a dom4j element first, as such a host hands it; its enabled
 * state follows the module's.
 */
public class ModuleTypes {
    private final PluginSystem system;
    private final Map<String, Typed> made = new ConcurrentHashMap<>();
    /** Whether the host (before 10) hands descriptors their elements as dom4j elements; the launcher sets it from the host's version. */
    volatile boolean dom4jElements;

    ModuleTypes(PluginSystem system) {
        this.system = system;
    }

    static class Typed {
        final Injector injector;
        final ModuleDescriptor<?> descriptor;

        Typed(Injector injector, ModuleDescriptor<?> descriptor) {
            this.injector = injector;
            this.descriptor = descriptor;
        }
    }

    /** The typed descriptor of an enabled plug-in's module, or null when no enabled plug-in declares its type. */
    Typed descriptor(LoadedPlugin plugin, PluginDescriptor.Module module) {
        LoadedPlugin declaring = null;
        PluginDescriptor.Module type = null;
        for (LoadedPlugin candidate : system.enabledPlugins()) {
            for (PluginDescriptor.Module moduleType : candidate.descriptor.modules("module-type")) {
                if (module.type.equals(moduleType.key)) {
                    declaring = candidate;
                    type = moduleType;
                }
            }
        }
        if (type == null) {
            return null;
        }
        Injector injector = plugin.injector();
        Typed typed = made.get(module.completeKey());
        if (typed == null || typed.injector != injector) {
            typed = new Typed(injector, make(declaring, type, plugin, module));
            made.put(module.completeKey(), typed);
        }
        // This calls enabled() or disabled() on every lookup, not once per state change as the
        // Atlassian runtime does, so a descriptor may be told the same state many times in a row.
        call(typed.descriptor, system.isPluginModuleEnabled(module.completeKey()) ? "enabled" : "disabled");
        return typed;
    }

    private ModuleDescriptor<?> make(LoadedPlugin declaring, PluginDescriptor.Module type, LoadedPlugin plugin, PluginDescriptor.Module module) {
        Class<?> descriptorClass = declaring.loadClass(type.attr("class"));
        ModuleFactory factory = new ModuleFactory() {
            @Override
            public <T> T createModule(String name, ModuleDescriptor<T> descriptor) {
                LoadedPlugin owner = (LoadedPlugin) descriptor.getPlugin();
                @SuppressWarnings("unchecked") T module = (T) owner.injector().create(owner.loadClass(name));
                return module;
            }
        };
        Constructor<?>[] constructors = descriptorClass.getDeclaredConstructors();
        Arrays.sort(constructors, Comparator.comparingInt((Constructor<?> c) -> -c.getParameterCount()));
        Constructor<?> constructor = constructors[0];
        Object[] args = new Object[constructor.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Class<?> parameter = constructor.getParameterTypes()[i];
            args[i] = parameter == ModuleFactory.class ? factory : declaring.injector().resolve(parameter, null);
        }
        try {
            constructor.setAccessible(true);
            ModuleDescriptor<?> descriptor = (ModuleDescriptor<?>) constructor.newInstance(args);
            Method init = null;
            for (Class<?> c = descriptorClass; init == null && c != null; c = c.getSuperclass()) {
                Method dom4j = dom4jElements ? declared(c, org.dom4j.Element.class) : null;
                init = dom4j != null ? dom4j : declared(c, Element.class);
            }
            if (init == null) {
                throw new NoSuchMethodException(descriptorClass.getName() + ".init(Plugin, element)");
            }
            if (init.getParameterTypes()[1] == Element.class) {
                init.invoke(descriptor, plugin, new DomElement(module.element));
            } else {
                org.w3c.dom.Document document = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                document.appendChild(document.importNode(module.element, true));
                init.invoke(descriptor, plugin, new org.dom4j.io.DOMReader().read(document).getRootElement());
            }
            return descriptor;
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Module " + module.completeKey() + " failed to initialise: " + e.getCause(), e.getCause());
        } catch (ReflectiveOperationException | javax.xml.parsers.ParserConfigurationException e) {
            throw new IllegalStateException("Module type " + type.key + " cannot make " + descriptorClass.getName(), e);
        }
    }

    /** The public init(Plugin, element) that the class itself declares for that element type, or null. */
    private static Method declared(Class<?> type, Class<?> element) {
        try {
            Method init = type.getDeclaredMethod("init", Plugin.class, element);
            init.setAccessible(true);
            return java.lang.reflect.Modifier.isPublic(init.getModifiers()) ? init : null;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static void call(Object descriptor, String method) {
        try {
            descriptor.getClass().getMethod(method).invoke(descriptor);
        } catch (NoSuchMethodException e) {
            // the descriptor keeps no state of its own
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(method + " of " + descriptor + " failed", e);
        }
    }

    /** A descriptor's element, as the platform hands it to {@code init}. */
    static class DomElement implements Element {
        private final org.w3c.dom.Element element;

        DomElement(org.w3c.dom.Element element) {
            this.element = element;
        }

        @Override
        public String getName() {
            return element.getTagName();
        }

        @Override
        public List<Element> elements(String name) {
            List<Element> result = new ArrayList<>();
            for (org.w3c.dom.Element child : PluginDescriptor.children(element, name)) {
                result.add(new DomElement(child));
            }
            return result;
        }

        @Override
        public Element element(String name) {
            List<org.w3c.dom.Element> children = PluginDescriptor.children(element, name);
            return children.isEmpty() ? null : new DomElement(children.get(0));
        }

        @Override
        public String getTextTrim() {
            return element.getTextContent().trim();
        }

        @Override
        public String attributeValue(String name) {
            return element.hasAttribute(name) ? element.getAttribute(name) : null;
        }
    }
}
