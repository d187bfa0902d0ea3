/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.streams.api;

import com.atlassian.streams.api.common.Option;
import java.net.URI;

public final class ActivityObjectTypes {
    private ActivityObjectTypes() {
    }

    /** Makes object types whose IRIs start with the base. */
    public interface TypeFactory {
        ActivityObjectType newType(String key);
        ActivityObjectType newType(String key, ActivityObjectType parent);
    }

    public static TypeFactory newTypeFactory(String baseIri) {
        return new TypeFactory() {
            public ActivityObjectType newType(String key) {
                return make(baseIri, key, Option.none());
            }

            public ActivityObjectType newType(String key, ActivityObjectType parent) {
                return make(baseIri, key, Option.some(parent));
            }
        };
    }

    private static ActivityObjectType make(String baseIri, String key, Option<ActivityObjectType> parent) {
        URI iri = URI.create(baseIri + key);
        return new ActivityObjectType() {
            public String key() { return key; }
            public URI iri() { return iri; }
            public Option<ActivityObjectType> parent() { return parent; }
            @Override public String toString() { return iri.toString(); }
        };
    }
}
