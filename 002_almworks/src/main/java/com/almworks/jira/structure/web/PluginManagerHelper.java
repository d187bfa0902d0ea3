/*
 * Servlet filter hook run through doBefore. It asks the license manager for the effective license
 * again on every filtered request, so the resource decision follows the current license.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.license.LicenseData;
import com.almworks.jira.structure.services.license.StructureLicenseManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Requires the plugin manager helper resources unless the effective license is a Marketplace one */
public class PluginManagerHelper extends AbstractStructureServletFilter {
  private final StructurePluginHelper myHelper;
  private final StructureLicenseManager myLicenseManager;

  public PluginManagerHelper(StructurePluginHelper helper, StructureLicenseManager licenseManager) {
    myHelper = helper;
    myLicenseManager = licenseManager;
  }

  @Override
  protected void doBefore(HttpServletRequest request, HttpServletResponse response) {
    LicenseData license = myLicenseManager.getEffectiveLicense();
    // The resource is named by its full plugin module key.
    if (!license.isMarketplaceLicense())
      myHelper.requireResource("com.almworks.jira.structure:plugin-manager-helper-rc");
  }
}
