/*
 * Binds the generator descriptor to StructureGenerator.Filter modules and the FilterDescriptor
 * interface. It adds nothing; every property and message is inherited from GeneratorDescriptorJ10.
 */
package com.almworks.structure.compat.extension;

import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.extension.FilterDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.module.ModuleFactory;

public class FilterDescriptorJ10 extends GeneratorDescriptorJ10<StructureGenerator.Filter> implements FilterDescriptor {
  protected FilterDescriptorJ10(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }
}
