/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.webresource;

public interface WebResourceIntegration {
    String getI18nStateHash();
    com.atlassian.plugin.PluginAccessor getPluginAccessor();
}
