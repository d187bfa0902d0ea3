/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.webresource;

/** Web resources (scripts, styles) that the page being rendered needs. */
public interface WebResourceManager {
    String getStaticResourcePrefix();
    void requireResource(String moduleCompleteKey);
}
