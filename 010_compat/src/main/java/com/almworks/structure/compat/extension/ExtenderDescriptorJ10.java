/*
 * Binds the generator descriptor to the StructureGenerator.Extender module type and the
 * ExtenderDescriptor interface without adding behaviour. Labels, icons and blocked-action messages
 * all come from GeneratorDescriptorJ10.
 */
package com.almworks.structure.compat.extension;

import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.extension.ExtenderDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.module.ModuleFactory;

public class ExtenderDescriptorJ10 extends GeneratorDescriptorJ10<StructureGenerator.Extender> implements ExtenderDescriptor {
  protected ExtenderDescriptorJ10(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }
}
