/*
 * Shows structure-creation entries when the plugin is licensed and the plugin helper allows the
 * current StructureAuth user to create structures.
 */
package com.almworks.jira.structure.webelements.condition;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.almworks.structure.commons.webelements.condition.AbstractStructureCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;

public class UserCanCreateStructureCondition extends AbstractStructureCondition {
  private final StructureLicenseManager myLicenseManager;
  private final StructurePluginHelper myStructureHelper;

  public UserCanCreateStructureCondition(StructureLicenseManager licenseManager, StructurePluginHelper structureHelper) {
    myLicenseManager = licenseManager;
    myStructureHelper = structureHelper;
  }

  @Override
  public boolean shouldDisplaySafe(JiraHelper jiraHelper) {
    // This check calls isLicensed, whereas the availability conditions in this package call
    // hasAnyLicense; the two are separate license queries.
    if (!myLicenseManager.isLicensed())
      return false;

    return myStructureHelper.isCreateStructureAllowed(StructureAuth.getUser());
  }
}
