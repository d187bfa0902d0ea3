package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.effect.EffectProvider;
import com.almworks.structure.compat.extension.ModuleDescriptorBridge;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.module.ModuleFactory;

/**
 * Plug-in module descriptor whose module class must implement EffectProvider (effects that effectors make); loading and instantiation come from the
 * host's base descriptor.
 */
public class EffectProviderDescriptor extends AbstractJiraModuleDescriptor<EffectProvider> implements ModuleDescriptorBridge<EffectProvider> {
  /**
   * Both arguments go straight to the host's base descriptor; this class holds no state of its own
   * and only fixes the module type.
   */
  public EffectProviderDescriptor(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }
}
