/*
 * Fixes the generator type to StructureGenerator.Grouper and adds the GrouperDescriptor interface;
 * behaviour, including blocked messages, comes entirely from GeneratorDescriptorJ9 and its parent.
 */
package com.almworks.structure.compat.extension;

import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.extension.GrouperDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.module.ModuleFactory;

public class GrouperDescriptorJ9 extends GeneratorDescriptorJ9<StructureGenerator.Grouper> implements GrouperDescriptor {
  protected GrouperDescriptorJ9(JiraAuthenticationContext authenticationContext,
    ModuleFactory moduleFactory)
  {
    super(authenticationContext, moduleFactory);
  }
}
