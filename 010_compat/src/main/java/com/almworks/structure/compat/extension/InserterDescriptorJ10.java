/*
 * Binds the generator descriptor to StructureGenerator.Inserter modules and the InserterDescriptor
 * interface without adding behaviour. Labels, icons and blocked-action messages all come from
 * GeneratorDescriptorJ10.
 */
package com.almworks.structure.compat.extension;

import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.extension.InserterDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.module.ModuleFactory;

public class InserterDescriptorJ10 extends GeneratorDescriptorJ10<StructureGenerator.Inserter> implements InserterDescriptor {
  protected InserterDescriptorJ10(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }
}
