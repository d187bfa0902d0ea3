/*
 * Module descriptor binding GeneratorDescriptor to StructureGenerator.Sorter, passing the
 * authentication context and module factory to the base class unchanged.
 */
package com.almworks.jira.structure.services.generator;

import com.almworks.jira.structure.api2g.generator.GeneratorDescriptor;
import com.almworks.jira.structure.api2g.generator.StructureGenerator;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.module.ModuleFactory;

public final class SorterDescriptor extends GeneratorDescriptor<StructureGenerator.Sorter> {
  public SorterDescriptor(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }
}
