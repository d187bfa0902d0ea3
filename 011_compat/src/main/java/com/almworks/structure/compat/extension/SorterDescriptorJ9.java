/*
 * Fixes the generator type to StructureGenerator.Sorter and adds the SorterDescriptor interface;
 * everything else, such as init and blocked messages, is inherited from GeneratorDescriptorJ9.
 */
package com.almworks.structure.compat.extension;

import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.extension.SorterDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.module.ModuleFactory;

public class SorterDescriptorJ9 extends GeneratorDescriptorJ9<StructureGenerator.Sorter> implements SorterDescriptor {
  protected SorterDescriptorJ9(JiraAuthenticationContext authenticationContext,
    ModuleFactory moduleFactory)
  {
    super(authenticationContext, moduleFactory);
  }
}
