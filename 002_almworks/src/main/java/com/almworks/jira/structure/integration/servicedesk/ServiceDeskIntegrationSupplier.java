package com.almworks.jira.structure.integration.servicedesk;

import com.atlassian.plugin.PluginAccessor;

import java.util.function.Supplier;

/**
 * Gives the components the service desk integration (one for the plug-in); whether the service desk can be used is
 * asked of the integration on each call.
 */
public class ServiceDeskIntegrationSupplier implements Supplier<ServiceDeskIntegration> {
  private final ServiceDeskIntegration myIntegration;

  public ServiceDeskIntegrationSupplier(PluginAccessor pluginAccessor) {
    // One integration for the plug-in; it asks the plugin accessor on each call, so it never needs
    // to be remade.
    myIntegration = new ServiceDeskIntegration(pluginAccessor);
  }

  @Override
  public ServiceDeskIntegration get() {
    return myIntegration;
  }
}
