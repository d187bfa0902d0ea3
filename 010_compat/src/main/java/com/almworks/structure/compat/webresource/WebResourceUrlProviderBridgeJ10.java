/*
 * Turns the shared UrlModeBridge enum into the web-resource UrlMode and forwards requests for
 * static resource URLs and prefixes to WebResourceUrlProvider. Each public method converts the
 * mode first, then delegates with its other arguments untouched. The bridge adds no URL logic of
 * its own.
 */
package com.almworks.structure.compat.webresource;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.webresource.api.UrlMode;
import com.atlassian.webresource.api.WebResourceUrlProvider;

public class WebResourceUrlProviderBridgeJ10 implements WebResourceUrlProviderBridge {
  private final WebResourceUrlProvider myUrlProvider;

  public WebResourceUrlProviderBridgeJ10(WebResourceUrlProvider urlProvider) {
    myUrlProvider = urlProvider;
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
   * Constants are matched by name, so a bridge constant named AUTO would become UrlMode.AUTO. A
   * name with no UrlMode counterpart makes valueOf throw IllegalArgumentException, and a null
   * argument fails with NullPointerException on name().
   */
  private UrlMode getUrlMode(UrlModeBridge urlModeBridge) {
    return UrlMode.valueOf(urlModeBridge.name());
  }
}
