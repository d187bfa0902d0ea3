/*
 * Fixes the generator type to StructureGenerator.Filter and adds the FilterDescriptor interface;
 * all behaviour is inherited from GeneratorDescriptorJ9, and the constructor just passes its
 * arguments up.
 */
package com.almworks.structure.compat.extension;

import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.extension.FilterDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.module.ModuleFactory;

public class FilterDescriptorJ9 extends GeneratorDescriptorJ9<StructureGenerator.Filter> implements FilterDescriptor {
  protected FilterDescriptorJ9(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory)
  {
    super(authenticationContext, moduleFactory);
  }
}
