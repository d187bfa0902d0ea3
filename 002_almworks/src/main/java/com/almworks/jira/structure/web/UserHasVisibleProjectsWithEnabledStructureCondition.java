/*
 * Web-fragment condition that shows its item only when the STRUCTURE_BOARD license feature is
 * present and the plugin helper reports Structure as available to the given user; the JiraHelper
 * argument is not used.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.license.StructureFeature;
import com.almworks.jira.structure.services.license.StructureLicenseManager;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractJiraCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;

public class UserHasVisibleProjectsWithEnabledStructureCondition extends AbstractJiraCondition {
  private final StructureLicenseManager myLicenseManager;
  private final StructurePluginHelper myStructureHelper;

  public UserHasVisibleProjectsWithEnabledStructureCondition(StructureLicenseManager licenseManager, StructurePluginHelper structureHelper) {
    myLicenseManager = licenseManager;
    myStructureHelper = structureHelper;
  }

  @Override
  public boolean shouldDisplay(User user, JiraHelper jiraHelper) {
    // The license check runs first, so an unlicensed install never consults the helper.
    if (!myLicenseManager.isLicensed(StructureFeature.STRUCTURE_BOARD)) {
      return false;
    }
    return myStructureHelper.isStructureAvailableToUser(user);
  }

  @Override
  public boolean shouldDisplay(com.opensymphony.user.User user, JiraHelper jiraHelper) {
    if (!myLicenseManager.isLicensed(StructureFeature.STRUCTURE_BOARD)) {
      return false;
    }
    return myStructureHelper.isStructureAvailableToUser(user);
  }
}
