/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.streams.api;

import com.atlassian.streams.api.common.Pair;
import com.google.common.collect.Multimap;
import java.net.URI;

/** What a reader of the activity stream asks for: filters, how many entries, how long to wait. */
public interface ActivityRequest {
    /** The operators of filters. */
    enum Operator {
        IS, NOT, CONTAINS, DOES_NOT_CONTAIN, BEFORE, AFTER, BETWEEN
    }

    int getMaxResults();
    int getTimeout();
    Multimap<String, Pair<Operator, Iterable<String>>> getStandardFilters();
    Multimap<String, Pair<Operator, Iterable<String>>> getProviderFilters();
}
