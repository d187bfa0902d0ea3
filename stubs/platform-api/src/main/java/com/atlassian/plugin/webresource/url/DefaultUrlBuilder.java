/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.webresource.url;

/** Gathers the parts of a resource URL. */
public class DefaultUrlBuilder {
    private final java.util.Map<String, String> myParams = new java.util.LinkedHashMap<>();

    public void addToQueryString(String key, String value) {
        myParams.put(key, value);
    }

    public java.util.Map<String, String> buildParams() {
        return java.util.Collections.unmodifiableMap(myParams);
    }
}
