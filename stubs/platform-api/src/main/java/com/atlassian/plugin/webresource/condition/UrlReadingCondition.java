/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.webresource.condition;

public interface UrlReadingCondition {
    void init(java.util.Map<String, String> params) throws com.atlassian.plugin.PluginParseException;
    void addToUrl(com.atlassian.plugin.webresource.url.UrlBuilder urlBuilder);
    boolean shouldDisplay(com.atlassian.plugin.webresource.QueryParams params);
}
