/*
 * Generator descriptor bound to the grouper generator type, adding nothing beyond
 * GeneratorDescriptor's settings and messages.
 */
package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.module.ModuleFactory;

public final class GrouperDescriptor extends GeneratorDescriptor<StructureGenerator.Grouper> {
  public GrouperDescriptor(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }
}
