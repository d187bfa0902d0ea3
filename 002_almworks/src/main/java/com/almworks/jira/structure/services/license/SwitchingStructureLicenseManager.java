/*
 * Presents one license manager over two backends, a vendor license manager and a Marketplace
 * plugin license manager, both built here from the injected services and sharing the app-support
 * store. Whenever a Marketplace license is installed, it decides isLicensed, the effective license
 * and the installed error. Otherwise each of those queries goes to the vendor manager. Installing,
 * uninstalling and the release date always go to the vendor manager. checkWritable builds on
 * isLicensed and is skipped while the validation flag set by setValidationInProgress is true.
 */
package com.almworks.jira.structure.services.license;

import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.services.appsupport.AppSupportStore;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;

import org.jetbrains.annotations.NotNull;

public class SwitchingStructureLicenseManager implements StructureLicenseManager {
  private final VendorStructureLicenseManager myVendorManager;
  private final MarketplaceStructureLicenseManager myMarketplaceManager;
  /**
   * Volatile so that a flag set by one thread during validation is seen by other threads calling
   * checkWritable.
   */
  private volatile boolean myValidationInProgress;

  public SwitchingStructureLicenseManager(ApplicationProperties applicationProperties,
      JiraLicenseManager jiraLicenseManager, CertificateManager certificateManager,
      PluginLicenseManager pluginLicenseManager, AppSupportStore appSupportStore)
  {
    myVendorManager = new VendorStructureLicenseManager(applicationProperties, jiraLicenseManager,
        certificateManager, appSupportStore);
    myMarketplaceManager = new MarketplaceStructureLicenseManager(pluginLicenseManager, appSupportStore);
  }

  @Override
  public boolean isLicensed() {
    // An installed Marketplace license wins even when it is invalid or blocked; the vendor license
    // is then ignored.
    return myMarketplaceManager.isLicenseInstalled() ? myMarketplaceManager.isLicensed() : myVendorManager.isLicensed();
  }

  @Override
  public boolean hasAnyLicense() {
    // True if either backend has a license; the Marketplace side checks installation only.
    return myMarketplaceManager.isLicenseInstalled() || myVendorManager.hasAnyLicense();
  }

  @Override
  @NotNull
  public LicenseData getEffectiveLicense() {
    return myMarketplaceManager.isLicenseInstalled() ? myMarketplaceManager.getEffectiveLicense() : myVendorManager.getEffectiveLicense();
  }

  @Override
  public boolean isLicenseInstalled() {
    return myMarketplaceManager.isLicenseInstalled() || myVendorManager.isLicenseInstalled();
  }

  @Override
  @NotNull
  public StructureLicenseError getInstalledLicenseError() {
    // Same precedence as isLicensed: Marketplace first, then vendor, and NO_ERROR when neither has
    // a license installed.
    if (myMarketplaceManager.isLicenseInstalled())
      return myMarketplaceManager.getInstalledLicenseError();
    else if (myVendorManager.isLicenseInstalled())
      return myVendorManager.getInstalledLicenseError();
    else
      return StructureLicenseError.NO_ERROR;
  }

  @Override
  public long getReleaseDate() {
    return myVendorManager.getReleaseDate();
  }

  @Override
  public void installLicense(String licenseString, boolean allowClientMode) throws LicenseException {
    // Installation always goes through the vendor manager, so an installed Marketplace license
    // keeps precedence in the queries above.
    myVendorManager.installLicense(licenseString, allowClientMode);
  }

  @Override
  public void uninstallLicense() {
    myVendorManager.uninstallLicense();
  }

  /**
   * this should be set to true when license validation is performed, so that license manager does not throw exceptions
   * caused by invalid license state, and lets the license check to work
   */
  @Override
  public void setValidationInProgress(boolean validationInProgress) {
    myValidationInProgress = validationInProgress;
  }

  @Override
  public void checkWritable() throws StructureException {
    // Throws the license-problem exception only when no validation is running and isLicensed is
    // false.
    if (!myValidationInProgress && !isLicensed())
      throw new StructureException(StructureError.LICENSE_PROBLEM, "Structure Plugin is in read-only mode (license problem)");
  }
}
