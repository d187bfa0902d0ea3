/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.webresource.spi.condition;

public abstract class AbstractBooleanUrlReadingCondition implements UrlReadingCondition {
    public void init(java.util.Map<String, String> params) throws com.atlassian.plugin.PluginParseException {}
    /** The condition is decided when the URL is built and carried in it as "queryKey=true". */
    public void addToUrl(com.atlassian.webresource.api.url.UrlBuilder urlBuilder) { if (isConditionTrue()) urlBuilder.addToQueryString(queryKey(), "true"); }
    public boolean shouldDisplay(com.atlassian.webresource.api.QueryParams params) { return Boolean.parseBoolean(params.get(queryKey())); }
    protected abstract boolean isConditionTrue();
    protected abstract String queryKey();
}
