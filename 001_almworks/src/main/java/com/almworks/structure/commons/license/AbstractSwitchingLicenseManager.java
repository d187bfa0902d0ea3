/*
 * Implements the license manager by delegating to a marketplace manager or a vendor manager.
 * Whenever the marketplace manager reports an installed license, its answers win for licensing
 * state, effective license and installed error; otherwise the vendor manager answers. Release
 * date, install and uninstall always go to the vendor manager. checkWritable combines isLicensed
 * with a volatile flag that suspends the check while validation runs.
 */
package com.almworks.structure.commons.license;

import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.extension.license.AppSupportStoreReader;
import com.almworks.jira.structure.api.extension.license.LicenseData;
import com.almworks.jira.structure.api.extension.license.LicenseException;
import com.almworks.jira.structure.api.extension.license.StructureLicenseError;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;

import org.jetbrains.annotations.NotNull;

/**
 * Common license manager (aware of marketplace and vendor licenses)
 */
public abstract class AbstractSwitchingLicenseManager implements StructureLicenseManager {
  private final AbstractVendorLicenseManager myVendorManager;
  private final MarketplaceLicenseManager myMarketplaceManager;
  protected final PluginAccessor myPluginAccessor;
  protected final SyncToolsFactory mySyncToolsFactory;

  /**
   * While true, checkWritable lets writes through regardless of license state.
   */
  private volatile boolean myValidationInProgress;

  public AbstractSwitchingLicenseManager(ApplicationProperties applicationProperties, JiraLicenseManager jiraLicenseManager, CertificateManager certificateManager, PluginLicenseManager pluginLicenseManager, AppSupportStoreReader appSupportStore, PluginAccessor pluginAccessor, SyncToolsFactory syncToolsFactory) {
    myPluginAccessor = pluginAccessor;
    mySyncToolsFactory = syncToolsFactory;
    // Runs inside this constructor after the two protected fields are set but before any subclass
    // field initializers, so an override may use myPluginAccessor and mySyncToolsFactory but not
    // its own fields.
    myVendorManager = createVendorManager(applicationProperties, jiraLicenseManager, certificateManager, appSupportStore);
    myMarketplaceManager = new MarketplaceLicenseManager(pluginLicenseManager, appSupportStore);
  }

  @NotNull
  protected abstract AbstractVendorLicenseManager createVendorManager(ApplicationProperties applicationProperties, JiraLicenseManager jiraLicenseManager, CertificateManager certificateManager, AppSupportStoreReader appSupportStore);

  @Override
  public boolean isLicensed() {
    // A marketplace license that is installed but invalid gives false even when a valid vendor
    // license exists.
    return myMarketplaceManager.isLicenseInstalled() ? myMarketplaceManager.isLicensed() : myVendorManager.isLicensed();
  }

  @Override
  public boolean hasAnyLicense() {
    // Uses the vendor manager's hasAnyLicense, which may differ from its isLicenseInstalled used
    // below.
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
    // Marketplace is checked first; with nothing installed in either manager the result is
    // NO_ERROR.
    if (myMarketplaceManager.isLicenseInstalled())
      return myMarketplaceManager.getInstalledLicenseError();
    if (myVendorManager.isLicenseInstalled())
      return myVendorManager.getInstalledLicenseError();
    return StructureLicenseError.NO_ERROR;
  }

  @Override
  public long getReleaseDate() {
    // Taken from the vendor manager even when a marketplace license is in effect.
    return myVendorManager.getReleaseDate();
  }

  @Override
  public void installLicense(String licenseText, boolean skipValidation) throws LicenseException {
    // A license installed here has no effect on isLicensed or getEffectiveLicense while a
    // marketplace license stays installed.
    myVendorManager.installLicense(licenseText, skipValidation);
  }

  @Override
  public void uninstallLicense() {
    myVendorManager.uninstallLicense();
  }

  @Override
  public void setValidationInProgress(boolean validationInProgress) {
    myValidationInProgress = validationInProgress;
  }

  @Override
  public void checkWritable() throws StructureException {
    // Throws LICENSE_PROBLEM only when no validation is in progress and isLicensed is false.
    if (!myValidationInProgress && !isLicensed())
      throw new StructureException(StructureErrors.LICENSE_PROBLEM, "Structure Plugin is in read-only mode (license problem)");
  }
}
