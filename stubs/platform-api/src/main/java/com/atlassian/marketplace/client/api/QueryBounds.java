/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.marketplace.client.api;

public final class QueryBounds {
    private final java.util.Optional<Integer> myLimit;
    private QueryBounds(java.util.Optional<Integer> limit) { myLimit = limit; }
    public static QueryBounds limit(java.util.Optional<Integer> limit) { return new QueryBounds(limit); }
    public java.util.Optional<Integer> getLimit() { return myLimit; }
}
