/*
 * Declares the module descriptor type for filter generators, passing the authentication context
 * and module factory straight to GeneratorDescriptor.
 */
package com.almworks.jira.structure.services.generator;

import com.almworks.jira.structure.api2g.generator.GeneratorDescriptor;
import com.almworks.jira.structure.api2g.generator.StructureGenerator;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.module.ModuleFactory;

public final class FilterDescriptor extends GeneratorDescriptor<StructureGenerator.Filter> {
  public FilterDescriptor(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }
}
