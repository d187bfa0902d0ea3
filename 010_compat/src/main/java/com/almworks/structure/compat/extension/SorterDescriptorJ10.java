package com.almworks.structure.compat.extension;

import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.extension.SorterDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.module.ModuleFactory;

/**
 * Generator descriptor for sorters; everything it does comes from GeneratorDescriptorJ10 and its
 * parents.
 */
public class SorterDescriptorJ10 extends GeneratorDescriptorJ10<StructureGenerator.Sorter> implements SorterDescriptor {
  protected SorterDescriptorJ10(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }
}
