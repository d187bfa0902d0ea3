/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.sal.api;

/** The application's properties; a property the host does not hold answers null. */
public interface ApplicationProperties {
    String getBaseUrl();

    /** The base URL in the mode asked for: the context path for relative modes, else the full base URL. */
    default String getBaseUrl(UrlMode mode) {
        String base = getBaseUrl();
        if (base == null || (mode != UrlMode.RELATIVE && mode != UrlMode.RELATIVE_CANONICAL)) return base;
        try {
            String path = new java.net.URI(base).getPath();
            return path == null ? "" : path;
        } catch (java.net.URISyntaxException e) {
            return base;
        }
    }

    String getVersion();
    default String getString(String key) {
        return null;
    }
}
