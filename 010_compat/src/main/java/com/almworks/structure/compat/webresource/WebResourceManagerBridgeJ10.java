/*
 * Lets shared code require web resources and contexts, collect the required-resource markup and
 * attach page metadata through the WebResourceManagerBridge interface. Each call is forwarded to
 * Jira's JiraWebResourceManager.
 */
package com.almworks.structure.compat.webresource;

import com.atlassian.jira.plugin.webresource.JiraWebResourceManager;
import com.atlassian.webresource.api.UrlMode;

public class WebResourceManagerBridgeJ10 implements WebResourceManagerBridge {
  private final JiraWebResourceManager myWebResourceManager;

  public WebResourceManagerBridgeJ10(JiraWebResourceManager webResourceManager) {
    myWebResourceManager = webResourceManager;
  }

  @Override
  public void requireResource(String name) {
    myWebResourceManager.requireResource(name);
  }

  @Override
  public void requireResourcesForContext(String name) {
    myWebResourceManager.requireResourcesForContext(name);
  }

  @Override
  public String getRequiredResources() {
    // UrlMode.AUTO lets the framework choose between absolute and relative URLs, so callers of
    // this bridge cannot pick a mode.
    return myWebResourceManager.getRequiredResources(UrlMode.AUTO);
  }

  @Override
  public boolean putMetadata(String reason, String content) {
    return myWebResourceManager.putMetadata(reason, content);
  }
}
