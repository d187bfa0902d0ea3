package com.almworks.structure.compat.webresource;

import com.atlassian.plugin.ModuleDescriptor;

/**
 * Static resource URLs of the host, the same on every host version (implemented by the J9 and J10
 * twins).
 */
public interface WebResourceUrlProviderBridge {
  /**
   * The overloads name the module either by its complete key or by its descriptor.
   */
  String getStaticPluginResourceUrl(String moduleCompleteKey, String resourceName, UrlModeBridge urlMode);

  String getStaticPluginResourceUrl(ModuleDescriptor<?> moduleDescriptor, String resourceName, UrlModeBridge urlMode);

  String getStaticResourcePrefix(String resourceCounter, UrlModeBridge urlMode);

  String getStaticResourcePrefix(UrlModeBridge urlMode);
}
