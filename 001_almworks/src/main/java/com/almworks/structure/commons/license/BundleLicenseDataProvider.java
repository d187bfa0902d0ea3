package com.almworks.structure.commons.license;

import com.almworks.jira.structure.api.extension.license.AppSupportStoreReader;
import com.almworks.jira.structure.api.extension.license.LicenseData;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;

import org.jetbrains.annotations.NotNull;

/**
 * The license of a bundle: the Marketplace license of an enabled plug-in that bundles this app and hands
 * its license manager out as a module. DISABLED when no bundle is installed or none has a license.
 */
public class BundleLicenseDataProvider implements LicenseDataProvider {
  private final PluginAccessor myPluginAccessor;
  private final AppSupportStoreReader myAppSupportStore;

  public BundleLicenseDataProvider(PluginAccessor pluginAccessor, AppSupportStoreReader appSupportStore) {
    myPluginAccessor = pluginAccessor;
    myAppSupportStore = appSupportStore;
  }

  @Override
  @NotNull
  public LicenseData getLicenseData() {
    // Each bundle is asked in the accessor's order, and the first license that is not DISABLED is
    // returned.
    for (PluginLicenseManager bundleLicenseManager : myPluginAccessor.getEnabledModulesByClass(PluginLicenseManager.class)) {
      LicenseData licenseData = MarketplaceLicenseDataProvider.createForBundle(bundleLicenseManager, myAppSupportStore).getLicenseData();
      // Compared by identity with the DISABLED constant, so only that instance counts as "no
      // license".
      if (licenseData != LicenseData.DISABLED) return licenseData;
    }
    return LicenseData.DISABLED;
  }
}
