/*
 * Generator descriptor bound to the extender generator type, adding nothing beyond
 * GeneratorDescriptor's settings and messages.
 */
package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.module.ModuleFactory;

public final class ExtenderDescriptor extends GeneratorDescriptor<StructureGenerator.Extender> {
  public ExtenderDescriptor(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }
}
