/*
 * Before a request is handled, adds a page resource for JIRA administrators when the effective
 * license or its maintenance is about to expire. Users without the administrator global permission
 * get nothing added, and the license is only read after that check passes.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.license.LicenseData;
import com.almworks.jira.structure.services.license.LicenseUtil;
import com.almworks.jira.structure.services.license.StructureLicenseManager;
import com.atlassian.crowd.embedded.api.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EndOfLifeDecorator extends AbstractStructureServletFilter {
  private final StructureLicenseManager myLicenseManager;
  private final StructurePluginHelper myHelper;

  public EndOfLifeDecorator(StructureLicenseManager licenseManager, StructurePluginHelper helper) {
    myLicenseManager = licenseManager;
    myHelper = helper;
  }

  @Override
  protected void doBefore(HttpServletRequest request, HttpServletResponse response) {
    User user = myHelper.getUser();
    // global permission 0: JIRA administrators
    if (!myHelper.getPermissionManager().hasPermission(0, user))
      return;
    LicenseData license = myLicenseManager.getEffectiveLicense();
    long now = System.currentTimeMillis();
    // Either expiry check alone is enough, and both use the same current time so they agree on
    // what "now" is.
    if (LicenseUtil.isExpiringSoon(license, now) || LicenseUtil.isMaintenanceExpiringSoon(license, now)) {
      myHelper.requireResource("com.almworks.jira.structure:end-of-life");
    }
  }
}
