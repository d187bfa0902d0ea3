/*
 * Plugin module descriptor for IssueDataProvider modules; it passes the authentication context and
 * module factory on to the Jira base descriptor and adds nothing else.
 */
package com.almworks.jira.structure.services.columns.issuedata;

import com.almworks.jira.structure.api.column.data.IssueDataProvider;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.module.ModuleFactory;

public final class IssueDataProviderDescriptor extends AbstractJiraModuleDescriptor<IssueDataProvider> {
  public IssueDataProviderDescriptor(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }
}
