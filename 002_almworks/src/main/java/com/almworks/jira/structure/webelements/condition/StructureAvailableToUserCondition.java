/*
 * Shows a web fragment only when a license of any kind is present and the plugin helper reports
 * that structure is available to the current user.
 */
package com.almworks.jira.structure.webelements.condition;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.almworks.structure.commons.webelements.condition.AbstractStructureCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;

public class StructureAvailableToUserCondition extends AbstractStructureCondition {
  private final StructureLicenseManager myLicenseManager;
  private final StructurePluginHelper myStructureHelper;

  public StructureAvailableToUserCondition(StructureLicenseManager licenseManager, StructurePluginHelper structureHelper) {
    myLicenseManager = licenseManager;
    myStructureHelper = structureHelper;
  }

  @Override
  public boolean shouldDisplaySafe(JiraHelper jiraHelper) {
    // The license test runs first, so the availability lookup is skipped entirely when no license
    // exists.
    if (!myLicenseManager.hasAnyLicense())
      return false;

    return myStructureHelper.isStructureAvailableToCurrentUser();
  }
}
