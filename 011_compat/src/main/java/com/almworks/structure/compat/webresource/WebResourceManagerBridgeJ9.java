/*
 * Implements WebResourceManagerBridge by forwarding each call to the injected
 * JiraWebResourceManager. Callers require modules or contexts first, and getRequiredResources then
 * returns what the manager reports for them. putMetadata passes the manager's boolean result back
 * unchanged.
 */
package com.almworks.structure.compat.webresource;

import com.atlassian.jira.plugin.webresource.JiraWebResourceManager;
import com.atlassian.plugin.webresource.UrlMode;

public class WebResourceManagerBridgeJ9 implements WebResourceManagerBridge {

    private final JiraWebResourceManager myWebResourceManager;

    public WebResourceManagerBridgeJ9(JiraWebResourceManager webResourceManager) {
        this.myWebResourceManager = webResourceManager;
    }

    @Override
    public void requireResource(String moduleKey) {
        myWebResourceManager.requireResource(moduleKey);
    }

    @Override
    public void requireResourcesForContext(String context) {
        myWebResourceManager.requireResourcesForContext(context);
    }

    @Override
    public String getRequiredResources() {
        return myWebResourceManager.getRequiredResources(UrlMode.AUTO);
    }

    @Override
    public boolean putMetadata(String key, String value) {
        return myWebResourceManager.putMetadata(key, value);
    }
}
