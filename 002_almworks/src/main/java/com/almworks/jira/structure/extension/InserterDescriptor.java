/*
 * Generator descriptor bound to the inserter generator type, adding nothing beyond
 * GeneratorDescriptor's settings and messages.
 */
package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.module.ModuleFactory;

public final class InserterDescriptor extends GeneratorDescriptor<StructureGenerator.Inserter> {
  public InserterDescriptor(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }
}
