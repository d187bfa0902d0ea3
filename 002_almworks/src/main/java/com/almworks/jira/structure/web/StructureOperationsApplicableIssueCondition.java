/*
 * Decides whether structure operations are offered for an issue. It returns true only when an
 * issue is given, some license exists, the plugin with key com.almworks.jira.structure is enabled,
 * the helper says structure is available to the user, and the issue's project is enabled in the
 * configuration. The checks run in that order and stop at the first failure.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.api.StructureConfiguration;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.StructureStoppedException;
import com.almworks.jira.structure.services.license.StructureLicenseManager;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractIssueCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.plugin.PluginAccessor;

public class StructureOperationsApplicableIssueCondition extends AbstractIssueCondition {
  protected final PluginAccessor pluginAccessor;
  protected final StructureConfiguration myConfiguration;
  protected final StructureLicenseManager myLicenseManager;
  protected final StructurePluginHelper myHelper;

  public StructureOperationsApplicableIssueCondition(PluginAccessor pluginAccessor, StructureConfiguration configuration, StructureLicenseManager licenseManager, StructurePluginHelper helper) {
    this.pluginAccessor = pluginAccessor;
    myConfiguration = configuration;
    myLicenseManager = licenseManager;
    myHelper = helper;
  }

  public boolean shouldDisplay(User user, Issue issue, JiraHelper jiraHelper) {
    try {
      if (issue == null)
        return false;
      if (!myLicenseManager.hasAnyLicense())
        return false;
      if (!pluginAccessor.isPluginEnabled("com.almworks.jira.structure"))
        return false;
      if (!myHelper.isStructureAvailableToUser(user))
        return false;
      return myConfiguration.isProjectEnabled(issue.getProjectObject());
    } catch (StructureStoppedException e) {
      return false;
    }
  }
}
