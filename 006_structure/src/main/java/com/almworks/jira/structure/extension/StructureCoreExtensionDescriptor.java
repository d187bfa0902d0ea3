package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.extension.StructureCoreExtension;
import com.almworks.structure.compat.extension.ModuleDescriptorBridge;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.module.ModuleFactory;

/**
 * Plug-in module descriptor whose module class must implement StructureCoreExtension (data that another app adds to the widget and REST responses); loading and instantiation come from the
 * host's base descriptor.
 */
public class StructureCoreExtensionDescriptor extends AbstractJiraModuleDescriptor<StructureCoreExtension> implements ModuleDescriptorBridge<StructureCoreExtension> {
  /**
   * Both arguments go straight to the host's base descriptor; this class keeps no state, so
   * everything about the module comes from the host.
   */
  public StructureCoreExtensionDescriptor(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }
}
