package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.structure.compat.extension.ModuleDescriptorBridge;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.module.ModuleFactory;

/**
 * Plug-in module descriptor whose module class must implement AttributeLoaderProvider (attribute loaders of other apps); loading and instantiation come from the
 * host's base descriptor.
 */
public class AttributeLoaderProviderDescriptor extends AbstractJiraModuleDescriptor<AttributeLoaderProvider> implements ModuleDescriptorBridge<AttributeLoaderProvider> {
  /**
   * Both arguments go straight to the host's base descriptor; this class adds no state, so key,
   * parameters and module creation all come from the host.
   */
  public AttributeLoaderProviderDescriptor(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }
}
