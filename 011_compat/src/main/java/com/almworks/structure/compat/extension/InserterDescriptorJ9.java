/*
 * Fixes the generator type to StructureGenerator.Inserter and adds the InserterDescriptor
 * interface; behaviour, including init and localized messages, comes entirely from
 * GeneratorDescriptorJ9.
 */
package com.almworks.structure.compat.extension;

import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.extension.InserterDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.module.ModuleFactory;

public class InserterDescriptorJ9 extends GeneratorDescriptorJ9<StructureGenerator.Inserter> implements InserterDescriptor {
  protected InserterDescriptorJ9(JiraAuthenticationContext authenticationContext,
    ModuleFactory moduleFactory)
  {
    super(authenticationContext, moduleFactory);
  }
}
