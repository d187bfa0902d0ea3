/*
 * Binds the generator descriptor to StructureGenerator.Grouper modules and the GrouperDescriptor
 * interface without adding behaviour. Labels, icons and blocked-action messages all come from
 * GeneratorDescriptorJ10.
 */
package com.almworks.structure.compat.extension;

import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.extension.GrouperDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.module.ModuleFactory;

public class GrouperDescriptorJ10 extends GeneratorDescriptorJ10<StructureGenerator.Grouper> implements GrouperDescriptor {
  protected GrouperDescriptorJ10(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }
}
