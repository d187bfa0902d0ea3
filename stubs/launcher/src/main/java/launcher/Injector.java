/* Stand-in for the hosts' plug-in runtime (no registry serves it): constructor injection of plug-in components. */
package launcher;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The components of one plug-in, made once each through their widest public constructor whose
 * parameters can all be had. A parameter of type T is looked for in this order: a component declared
 * under T (its interface, or its class when it has none), a host service under T, then a component or
 * host service whose class is a T (never the component being made). A parameter of type List&lt;T&gt; (or List&lt;? extends T&gt;)
 * gets all the plug-in's components that are a T (when there is one). A class without public constructors that has a
 * static INSTANCE of itself (a Kotlin object) is that instance.
 */
public class Injector {
    private final HostServices host;
    private final java.util.function.Function<Class<?>, Object> imports;
    private final Map<Class<?>, Class<?>> declared = new LinkedHashMap<>();
    private final Map<Class<?>, Object> instances = new LinkedHashMap<>();
    private final List<Class<?>> making = new ArrayList<>();

    /** imports: the public components of other enabled plug-ins, by type (null when none is of that type). */
    public Injector(HostServices host, java.util.function.Function<Class<?>, Object> imports) {
        this.host = host;
        this.imports = imports;
    }

    /** A component under its key; a second component of a key already held (two of one interface) is kept under its class, as the host keeps both. */
    public void declare(Class<?> key, Class<?> implementation) {
        if (declared.containsKey(key) && declared.get(key) != implementation) key = implementation;
        declared.put(key, implementation);
    }

    /** A test's own instance for a declared key, used instead of making one. */
    public void provide(Class<?> key, Object instance) {
        declared.putIfAbsent(key, instance.getClass());
        instances.put(key, instance);
    }

    public synchronized Object component(Class<?> key) {
        Object instance = instances.get(key);
        if (instance == null) {
            instance = create(declared.get(key));
            instances.put(key, instance);
        }
        return instance;
    }

    public synchronized List<Object> createdComponents() {
        return new ArrayList<>(instances.values());
    }

    public synchronized void createAll() {
        for (Class<?> key : new ArrayList<>(declared.keySet())) {
            component(key);
        }
    }

    /** Makes a new object of a module class (servlet, action, context provider...), not kept. */
    public synchronized <T> T create(Class<T> type) {
        if (making.contains(type)) {
            throw new IllegalStateException("Cyclic dependency: " + making + " -> " + type.getName());
        }
        making.add(type);
        try {
            List<String> missing = new ArrayList<>();
            Constructor<?>[] constructors = type.getConstructors();
            if (constructors.length == 0) {
                // a Kotlin object: its one instance
                try {
                    java.lang.reflect.Field field = type.getField("INSTANCE");
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                        return type.cast(field.get(null));
                    }
                } catch (NoSuchFieldException ignored) {
                }
            }
            Arrays.sort(constructors, Comparator.comparingInt((Constructor<?> c) -> -c.getParameterCount()));
            for (Constructor<?> constructor : constructors) {
                Object[] args = new Object[constructor.getParameterCount()];
                boolean complete = true;
                for (int i = 0; i < args.length && complete; i++) {
                    Class<?> parameter = constructor.getParameterTypes()[i];
                    java.lang.reflect.Type generic = constructor.getGenericParameterTypes()[i];
                    args[i] = parameter == List.class && listElement(generic) != null
                            ? all(listElement(generic), type)
                            : parameter == java.util.Optional.class ? java.util.Optional.ofNullable(optional(generic, type))
                            : resolve(parameter, type);
                    if (args[i] == null) {
                        missing.add(parameter.getName());
                        complete = false;
                    }
                }
                if (complete) {
                    if (!Modifier.isPublic(type.getModifiers())) {
                        // a package-private class with a public constructor, made as the host's containers make it
                        constructor.setAccessible(true);
                    }
                    return type.cast(constructor.newInstance(args));
                }
            }
            throw new IllegalStateException("Cannot make " + type.getName() + ": nothing to give for " + missing);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Cannot make " + type.getName() + ": " + e.getCause(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make " + type.getName(), e);
        } finally {
            making.remove(type);
        }
    }

    /** The T of a parameter of type List&lt;T&gt;, List&lt;? extends T&gt; or List&lt;T&lt;...&gt;&gt; (Kotlin's List&lt;T&lt;*&gt;&gt;); else null. */
    private static Class<?> listElement(java.lang.reflect.Type generic) {
        if (!(generic instanceof java.lang.reflect.ParameterizedType)) return null;
        java.lang.reflect.Type element = ((java.lang.reflect.ParameterizedType) generic).getActualTypeArguments()[0];
        if (element instanceof java.lang.reflect.WildcardType) element = ((java.lang.reflect.WildcardType) element).getUpperBounds()[0];
        if (element instanceof java.lang.reflect.ParameterizedType) element = ((java.lang.reflect.ParameterizedType) element).getRawType();
        return element instanceof Class && element != Object.class ? (Class<?>) element : null;
    }

    /** What a parameter of type Optional&lt;List&lt;T&gt;&gt; or Optional&lt;T&gt; holds: as a List&lt;T&gt; or a T would get it, else nothing. */
    private Object optional(java.lang.reflect.Type generic, Class<?> requester) {
        if (!(generic instanceof java.lang.reflect.ParameterizedType)) return null;
        java.lang.reflect.Type held = ((java.lang.reflect.ParameterizedType) generic).getActualTypeArguments()[0];
        if (held instanceof Class) return resolve((Class<?>) held, requester);
        if (!(held instanceof java.lang.reflect.ParameterizedType) || ((java.lang.reflect.ParameterizedType) held).getRawType() != List.class) return null;
        java.lang.reflect.Type element = ((java.lang.reflect.ParameterizedType) held).getActualTypeArguments()[0];
        if (element instanceof java.lang.reflect.WildcardType) element = ((java.lang.reflect.WildcardType) element).getUpperBounds()[0];
        return element instanceof Class ? all((Class<?>) element, requester) : null;
    }

    /** What a parameter of type List&lt;T&gt; gets: the plug-in's components that are a T, in declaration order; null when none is. */
    public synchronized List<Object> all(Class<?> type, Class<?> requester) {
        List<Object> result = new ArrayList<>();
        for (Map.Entry<Class<?>, Class<?>> entry : new ArrayList<>(declared.entrySet())) {
            if (type.isAssignableFrom(entry.getValue()) && entry.getValue() != requester && !result.contains(component(entry.getKey()))) {
                result.add(component(entry.getKey()));
            }
        }
        return result.isEmpty() ? null : result;
    }

    /** What a parameter of the given type gets, or null. */
    public synchronized Object resolve(Class<?> type, Class<?> requester) {
        if (declared.containsKey(type) && declared.get(type) != requester) {
            return component(type);
        }
        Object service = host.get(type);
        if (service != null) {
            return service;
        }
        for (Map.Entry<Class<?>, Class<?>> entry : declared.entrySet()) {
            if (type.isAssignableFrom(entry.getValue()) && entry.getValue() != requester) {
                return component(entry.getKey());
            }
        }
        Object assignable = host.find(type);
        if (assignable == null) {
            assignable = imports.apply(type);
        }
        if (assignable == null && !type.isInterface() && !Modifier.isAbstract(type.getModifiers()) && !type.isPrimitive()
                && type.getName().startsWith("com.atlassian.") && type.getConstructors().length > 0) {
            // a concrete host class nobody registered (a kit or a util): the host makes one for everyone
            try {
                assignable = host.register((Class<Object>) type, (Object) create(type));
            } catch (IllegalStateException e) {
                assignable = null;
            }
        }
        return assignable;
    }
}
