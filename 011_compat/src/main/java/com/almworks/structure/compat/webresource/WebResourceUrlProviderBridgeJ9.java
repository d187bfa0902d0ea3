/*
 * Implements WebResourceUrlProviderBridge over the platform WebResourceUrlProvider. Each of the
 * four public methods first converts the caller's UrlModeBridge to the platform UrlMode through
 * getUrlMode. It then delegates with the remaining arguments unchanged and returns the provider's
 * result.
 */
package com.almworks.structure.compat.webresource;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;

public class WebResourceUrlProviderBridgeJ9 implements WebResourceUrlProviderBridge {
    private final WebResourceUrlProvider myUrlProvider;

    public WebResourceUrlProviderBridgeJ9(WebResourceUrlProvider urlProvider) {
        this.myUrlProvider = urlProvider;
    }

    @Override
    public String getStaticPluginResourceUrl(String moduleCompleteKey, String resourceName, UrlModeBridge urlModeBridge) {
        UrlMode urlMode = getUrlMode(urlModeBridge);
        return myUrlProvider.getStaticPluginResourceUrl(moduleCompleteKey, resourceName, urlMode);
    }

    @Override
    public String getStaticPluginResourceUrl(ModuleDescriptor<?> moduleDescriptor, String resourceName, UrlModeBridge urlModeBridge) {
        UrlMode urlMode = getUrlMode(urlModeBridge);
        return myUrlProvider.getStaticPluginResourceUrl(moduleDescriptor, resourceName, urlMode);
    }

    @Override
    public String getStaticResourcePrefix(String resourceCounter, UrlModeBridge urlModeBridge) {
        UrlMode urlMode = getUrlMode(urlModeBridge);
        return myUrlProvider.getStaticResourcePrefix(resourceCounter, urlMode);
    }

    @Override
    public String getStaticResourcePrefix(UrlModeBridge urlModeBridge) {
        UrlMode urlMode = getUrlMode(urlModeBridge);
        return myUrlProvider.getStaticResourcePrefix(urlMode);
    }

    /**
     * Conversion is by constant name, so every UrlModeBridge constant needs a UrlMode constant
     * with the same name. For example, a bridge constant named ABSOLUTE becomes UrlMode.ABSOLUTE.
     * A name with no match makes valueOf throw IllegalArgumentException, and a null argument
     * throws NullPointerException at name().
     */
    private UrlMode getUrlMode(final UrlModeBridge urlModeBridge) {
        return UrlMode.valueOf(urlModeBridge.name());
    }
}
