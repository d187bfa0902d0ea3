package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.perfstats.PerformanceLogProvider;
import com.almworks.structure.compat.extension.ModuleDescriptorBridge;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.module.ModuleFactory;

/**
 * Plug-in module descriptor whose module class must implement PerformanceLogProvider (data for the performance log); loading and instantiation come from the
 * host's base descriptor.
 */
public class PerformanceLogProviderDescriptor extends AbstractJiraModuleDescriptor<PerformanceLogProvider> implements ModuleDescriptorBridge<PerformanceLogProvider> {
  /**
   * Both arguments go straight to the host's base descriptor; the module class comes from the
   * plug-in's declaration, not from this class.
   */
  public PerformanceLogProviderDescriptor(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }
}
