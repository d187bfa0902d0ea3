package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.extension.StructureIntegrationDetails;
import com.almworks.structure.compat.extension.ModuleDescriptorBridge;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.module.ModuleFactory;

/**
 * Plug-in module descriptor whose module class must implement StructureIntegrationDetails (how another app integrates with structures); loading and instantiation come from the
 * host's base descriptor.
 */
public class StructureIntegrationDetailsDescriptor extends AbstractJiraModuleDescriptor<StructureIntegrationDetails> implements ModuleDescriptorBridge<StructureIntegrationDetails> {
  /**
   * Both arguments go straight to the host's base descriptor; this class keeps no state, so the
   * module's key, parameters and instance come from the host.
   */
  public StructureIntegrationDetailsDescriptor(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }
}
