package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.structure.commons.license.StructureLicenseManager;

import webwork.action.ResultException;

/**
 * Base for the administration pages: they read the license state, and those that change data
 * refuse to run while the plugin is not licensed.
 */
public abstract class StructureAdminActionSupport extends StructureActionSupport {
  protected final StructureLicenseManager myLicenseManager;

  public StructureAdminActionSupport(StructureLicenseManager licenseManager, StructurePluginHelper helper) {
    super(helper);
    myLicenseManager = licenseManager;
  }

  /**
   * Asks the license manager on every call; the result is not cached.
   */
  public boolean isLicensed() {
    return myLicenseManager.isLicensed();
  }

  /**
   * Actions that change data call this first. The ResultException ends the action with the ERROR
   * result.
   */
  protected void checkLicensed() throws ResultException {
    if (!myLicenseManager.isLicensed()) {
      throw new ResultException(ERROR, "Structure is not licensed");
    }
  }
}
