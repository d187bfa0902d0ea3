/*
 * Plugin module descriptor for AttributeLoaderProvider modules; all behaviour comes from
 * AbstractJiraModuleDescriptor, built with the given authentication context and module factory.
 */
package com.almworks.jira.structure.services2g.attribute;

import com.almworks.jira.structure.api2g.attribute.loader.AttributeLoaderProvider;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.module.ModuleFactory;

public final class AttributeLoaderProviderDescriptor extends AbstractJiraModuleDescriptor<AttributeLoaderProvider> {
  public AttributeLoaderProviderDescriptor(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }
}
