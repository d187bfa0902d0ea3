/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.marketplace.client.api;

public final class AddonVersionsQuery {
    private AddonVersionsQuery() {}
    public static Builder builder() { return new Builder(); }
    /**
     * Every setting is ignored here, unlike the Marketplace client's builder.
     */
    public static class Builder {
        public Builder hosting(java.util.Optional<HostingType> hosting) { return this; }
        public Builder application(java.util.Optional<ApplicationKey> application) { return this; }
        public Builder appBuildNumber(java.util.Optional<Integer> appBuildNumber) { return this; }
        public Builder bounds(QueryBounds bounds) { return this; }
        public Builder afterVersion(java.util.Optional<String> afterVersion) { return this; }
        public AddonVersionsQuery build() { return new AddonVersionsQuery(); }
    }
}
