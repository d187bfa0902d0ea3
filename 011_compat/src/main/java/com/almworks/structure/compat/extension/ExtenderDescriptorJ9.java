/*
 * Binds the generator descriptor to StructureGenerator.Extender modules and the ExtenderDescriptor
 * interface; parsing, labels and blocked messages all come from GeneratorDescriptorJ9, and the
 * constructor only forwards its Jira services.
 */
package com.almworks.structure.compat.extension;

import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.extension.ExtenderDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.module.ModuleFactory;

public class ExtenderDescriptorJ9 extends GeneratorDescriptorJ9<StructureGenerator.Extender> implements ExtenderDescriptor {

  protected ExtenderDescriptorJ9(JiraAuthenticationContext authenticationContext,
    ModuleFactory moduleFactory)
  {
    super(authenticationContext, moduleFactory);
  }
}
