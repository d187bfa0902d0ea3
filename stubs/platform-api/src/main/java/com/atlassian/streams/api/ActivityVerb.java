/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.streams.api;

/** A verb of an activity stream, named by an IRI. */
public interface ActivityVerb {
    String key();
    java.net.URI iri();
    com.atlassian.streams.api.common.Option<ActivityVerb> parent();
}
