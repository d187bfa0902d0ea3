/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.api.model.reference;

import java.util.Map;

/** A reference to a model object, known by its id properties. */
public final class Reference<T> {
    private final Map<Enum<?>, Object> myIdProperties;

    private Reference(Map<Enum<?>, Object> idProperties) {
        myIdProperties = idProperties;
    }

    public static <T> Reference<T> to(Map<Enum<?>, Object> idProperties) {
        return new Reference<>(idProperties);
    }

    public static <T> Reference<T> empty() {
        return new Reference<>(Map.of());
    }

    public boolean exists() {
        return !myIdProperties.isEmpty();
    }

    public Object getIdProperty(Enum<?> property) {
        return myIdProperties.get(property);
    }
}
