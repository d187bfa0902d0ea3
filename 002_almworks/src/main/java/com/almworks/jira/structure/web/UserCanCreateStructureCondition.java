/*
 * Shows a web fragment only when the plugin is licensed and the helper allows the user to create
 * structures. The license check runs first, so for an unlicensed plugin the per-user check is
 * never made.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.license.StructureLicenseManager;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;

public class UserCanCreateStructureCondition extends AbstractStructureCondition {
  private final StructureLicenseManager myLicenseManager;
  private final StructurePluginHelper myStructureHelper;

  public UserCanCreateStructureCondition(StructureLicenseManager licenseManager, StructurePluginHelper structureHelper) {
    myLicenseManager = licenseManager;
    myStructureHelper = structureHelper;
  }

  @Override
  public boolean shouldDisplaySafe(User user, JiraHelper jiraHelper) {
    if (!myLicenseManager.isLicensed())
      return false;
    return myStructureHelper.isCreateStructureAllowed(user);
  }
}
