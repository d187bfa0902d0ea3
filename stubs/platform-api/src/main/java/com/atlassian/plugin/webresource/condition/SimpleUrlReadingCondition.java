/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.webresource.condition;

public abstract class SimpleUrlReadingCondition implements UrlReadingCondition {
    public void init(java.util.Map<String, String> params) throws com.atlassian.plugin.PluginParseException {}
    /** The condition is decided when the URL is built and carried in it as "queryKey=true". */
    public void addToUrl(com.atlassian.plugin.webresource.url.UrlBuilder urlBuilder) { if (isConditionTrue()) urlBuilder.addToQueryString(queryKey(), "true"); }
    public boolean shouldDisplay(com.atlassian.plugin.webresource.QueryParams params) { return Boolean.parseBoolean(params.get(queryKey())); }
    protected abstract boolean isConditionTrue();
    protected abstract String queryKey();
}
