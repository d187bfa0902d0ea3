/*
 * Module descriptor for grouper generators. It adds nothing to GeneratorDescriptor beyond fixing
 * its type parameter to StructureGenerator.Grouper.
 */
package com.almworks.jira.structure.services.generator;

import com.almworks.jira.structure.api2g.generator.GeneratorDescriptor;
import com.almworks.jira.structure.api2g.generator.StructureGenerator;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.module.ModuleFactory;

public final class GrouperDescriptor extends GeneratorDescriptor<StructureGenerator.Grouper> {
  public GrouperDescriptor(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }
}
