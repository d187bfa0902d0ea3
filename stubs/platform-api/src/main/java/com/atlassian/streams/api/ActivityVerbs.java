/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.streams.api;

import com.atlassian.streams.api.common.Option;
import java.net.URI;

public final class ActivityVerbs {
    public static final String STANDARD_IRI_BASE = "http://activitystrea.ms/schema/1.0/";
    private static final VerbFactory STANDARD = newVerbFactory(STANDARD_IRI_BASE);
    private static final ActivityVerb POST = STANDARD.newVerb("post");
    private static final ActivityVerb UPDATE = STANDARD.newVerb("update");

    private ActivityVerbs() {
    }

    /** Makes verbs whose IRIs start with the base. */
    public interface VerbFactory {
        ActivityVerb newVerb(String key);
        ActivityVerb newVerb(String key, ActivityVerb parent);
    }

    public static ActivityVerb post() { return POST; }
    public static ActivityVerb update() { return UPDATE; }

    public static VerbFactory newVerbFactory(String baseIri) {
        return new VerbFactory() {
            public ActivityVerb newVerb(String key) {
                return make(baseIri, key, Option.none());
            }

            public ActivityVerb newVerb(String key, ActivityVerb parent) {
                return make(baseIri, key, Option.some(parent));
            }
        };
    }

    private static ActivityVerb make(String baseIri, String key, Option<ActivityVerb> parent) {
        URI iri = URI.create(baseIri + key);
        return new ActivityVerb() {
            public String key() { return key; }
            public URI iri() { return iri; }
            public Option<ActivityVerb> parent() { return parent; }
            @Override public String toString() { return iri.toString(); }
        };
    }
}
