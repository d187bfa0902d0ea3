/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.webresource.url;

public interface UrlBuilder {
    void addToQueryString(String key, String value);
    void addToHash(String name, Object value);
}
