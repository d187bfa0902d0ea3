/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.webresource;

/** Web resources (scripts, styles) that the page being rendered needs. */
public interface WebResourceManager {
    String getStaticResourcePrefix();
    void requireResource(String moduleCompleteKey);

    default <T> T executeInNewContext(com.google.common.base.Supplier<T> nestedExecution) {
    return nestedExecution.get();
    }

    /**
     * Writes nothing here; the real manager writes tags for the required resources.
     */
    default void includeResources(java.io.Writer writer, UrlMode urlMode) {
    }

    default void requireResourcesForContext(String context) {
    }
}
