/* Stand-in for the hosts' plug-in runtime (no registry serves it): the host's components, by type. */
package launcher;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The host's components that plug-ins get injected, kept by the type they are asked for. A host flavour
 * registers its defaults; a test or another flavour may put its own under the same type first.
 */
public class HostServices {
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();

    public synchronized <T> T register(Class<? super T> type, T service) {
        services.put(type, service);
        return service;
    }

    /** Registers the service unless one is there already for that type; returns the one in place. */
    public synchronized <T> T registerDefault(Class<T> type, T service) {
        Object present = services.putIfAbsent(type, service);
        return present == null ? service : type.cast(present);
    }

    public synchronized <T> T get(Class<T> type) {
        return type.cast(services.get(type));
    }

    /** The service registered under the type, or else one that is of that type. */
    public synchronized <T> T find(Class<T> type) {
        Object exact = services.get(type);
        if (exact != null) {
            return type.cast(exact);
        }
        for (Object service : services.values()) {
            if (type.isInstance(service)) {
                return type.cast(service);
            }
        }
        return null;
    }
}
