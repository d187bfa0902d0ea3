/*
 * Condition that needs some Structure license and then lets the plugin helper decide whether
 * Structure is available to the user.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.license.StructureLicenseManager;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;

public class StructureAvailableToUserCondition extends AbstractStructureCondition {
  private final StructureLicenseManager myLicenseManager;
  private final StructurePluginHelper myStructureHelper;

  public StructureAvailableToUserCondition(StructureLicenseManager licenseManager,
    StructurePluginHelper structureHelper)
  {
    myLicenseManager = licenseManager;
    myStructureHelper = structureHelper;
  }

  @Override
  public boolean shouldDisplaySafe(User user, JiraHelper jiraHelper) {
    if (!myLicenseManager.hasAnyLicense())
      return false;
    // A null user falls back to the helper's user, so the availability check always receives a
    // user from one of the two sources.
    if (user == null)
      user = myStructureHelper.getUser();
    return myStructureHelper.isStructureAvailableToUser(user);
  }
}
