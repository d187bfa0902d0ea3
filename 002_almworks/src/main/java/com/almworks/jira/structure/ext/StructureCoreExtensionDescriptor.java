/*
 * Plugin module descriptor for modules that provide a StructureCoreExtension; it only passes the
 * Jira authentication context and module factory on to AbstractJiraModuleDescriptor.
 */
package com.almworks.jira.structure.ext;

import com.almworks.jira.structure.api2g.extension.StructureCoreExtension;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.module.ModuleFactory;

public class StructureCoreExtensionDescriptor extends AbstractJiraModuleDescriptor<StructureCoreExtension> {
  public StructureCoreExtensionDescriptor(JiraAuthenticationContext authenticationContext,
      ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }
}
