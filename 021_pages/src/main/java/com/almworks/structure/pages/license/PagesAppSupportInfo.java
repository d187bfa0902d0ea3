/*
 * Reports the Pages app's product key, effective license and version through AppSupportInfo. The
 * license comes from the injected license manager.
 */
package com.almworks.structure.pages.license;

import com.almworks.jira.structure.api.extension.license.AppSupportInfo;
import com.almworks.jira.structure.api.extension.license.LicenseData;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.almworks.structure.pages.PageUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PagesAppSupportInfo implements AppSupportInfo {
  private final StructureLicenseManager myLicenseManager;

  public PagesAppSupportInfo(StructureLicenseManager licenseManager) {
    myLicenseManager = licenseManager;
  }

  @Override
  @NotNull
  public String getProductKey() {
    // Same string as the plugin key returned by the vendor license manager in
    // PagesSwitchingLicenseManager.
    return "com.almworks.structure.pages";
  }

  @NotNull
  @Override
  public LicenseData getLicense() {
    return myLicenseManager.getEffectiveLicense();
  }

  @Nullable
  @Override
  public Integer getUserCount() {
    // A fixed zero is returned rather than null, whatever the real number of users.
    return 0;
  }

  @Nullable
  @Override
  public String getProductVersion() {
    return PageUtils.getPagesVersion();
  }
}
