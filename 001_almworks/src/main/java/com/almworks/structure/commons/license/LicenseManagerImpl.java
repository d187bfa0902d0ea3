/*
 * Combines the reports of five license providers (Marketplace, vendor-installed, bundle, sponsored
 * and developer) to answer whether the app is licensed, which license is best, and what error the
 * installed one has. Provider results are cached per query flag for three seconds after loading.
 * The flag selects either all providers or only those that represent an installed license. Install
 * and uninstall go to the vendor provider and then drop the cache. The nested comparator ranks
 * licenses so that Stream.max picks the best one.
 */
package com.almworks.structure.commons.license;

import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.extension.license.AppSupportStoreReader;
import com.almworks.jira.structure.api.extension.license.LicenseData;
import com.almworks.jira.structure.api.extension.license.LicenseException;
import com.almworks.jira.structure.api.extension.license.StructureLicenseError;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.LocalCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.annotations.VisibleForTesting;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseManagerImpl implements StructureLicenseManager, CachingComponent {
  private static final Logger logger = LoggerFactory.getLogger(LicenseManagerImpl.class);
  private final VendorLicenseDataProvider myVendorManager;
  private final BundleLicenseDataProvider myBundleLicenseDataProvider;
  private final List<LicenseDataProvider> myLicenseDataProviders;
  /**
   * Keyed by the onlyInstalled flag, so it holds at most two lists: one from all providers (false)
   * and one without the sponsored and developer providers (true).
   */
  private final Cache<Boolean, List<LicenseData>> myLicenseDataCache;

  public LicenseManagerImpl(ApplicationProperties applicationProperties, JiraLicenseManager jiraLicenseManager,
    CertificateManager certificateManager, PluginLicenseManager pluginLicenseManager, AppSupportStoreReader appSupportStore,
    PluginAccessor pluginAccessor, LicenseTimeEnv timeEnv, SyncToolsFactory syncToolsFactory, long longProductId,
    @NotNull String licenseKey, @NotNull String pluginKey, @NotNull String devLicenseStartTimeKey)
  {
    // Supplies StructureUtil::isDevMode as the dev-mode check, which the package-private
    // constructor lets tests replace.
    this(applicationProperties, jiraLicenseManager, certificateManager, pluginLicenseManager, appSupportStore, pluginAccessor,
      timeEnv, StructureUtil::isDevMode, syncToolsFactory, longProductId, licenseKey, pluginKey, devLicenseStartTimeKey);
  }

  @VisibleForTesting
  LicenseManagerImpl(ApplicationProperties applicationProperties, JiraLicenseManager jiraLicenseManager, CertificateManager certificateManager,
    PluginLicenseManager pluginLicenseManager, AppSupportStoreReader appSupportStore, PluginAccessor pluginAccessor,
    LicenseTimeEnv timeEnv, Supplier<Boolean> devModeChecker, SyncToolsFactory syncToolsFactory, long longProductId,
    @NotNull String licenseKey, @NotNull String pluginKey, @NotNull String devLicenseStartTimeKey)
  {
    // List order breaks ties when picking the best license, because Stream.max keeps the earlier
    // of two equal elements. The vendor and bundle providers are also kept in fields so they can
    // be called directly.
    myLicenseDataProviders = Arrays.asList(
      MarketplaceLicenseDataProvider.createForApp(pluginLicenseManager, appSupportStore),
      myVendorManager = new VendorLicenseDataProvider(applicationProperties, jiraLicenseManager, certificateManager, appSupportStore, pluginAccessor,
        timeEnv, syncToolsFactory, longProductId, licenseKey, pluginKey),
      myBundleLicenseDataProvider = new BundleLicenseDataProvider(pluginAccessor, appSupportStore),
      new SponsoredLicenseDataProvider(jiraLicenseManager, timeEnv),
      new DeveloperLicenseDataProvider(jiraLicenseManager, applicationProperties, timeEnv, devModeChecker, devLicenseStartTimeKey)
    );
    // The product id in both names gives each product its own cache. Entries expire three seconds
    // after being written, so license changes made elsewhere show up within about that time.
    myLicenseDataCache = syncToolsFactory.getLocalCache("license.data." + longProductId,
      LocalCacheSettings.fromCommon(CommonCacheSettings.expireAfterWriteInSeconds("structure.license.data." + longProductId, 3)),
      this::loadAllLicenseDataList);
  }

  public void clearCaches() {
    // Vendor caches are cleared first, so the list reload that follows sees fresh vendor data.
    myVendorManager.clearCaches();
    myLicenseDataCache.invalidateAll();
  }

  public void clearUserCaches(@NotNull ApplicationUser user) {
  }

  @Override
  public boolean isLicensed() {
    return getLicenseDataStream(false).anyMatch(LicenseData::isValid);
  }

  @Override
  public boolean hasAnyLicense() {
    // Invalid or expired licenses still count; only the DISABLED sentinel, compared by reference,
    // means no license.
    return getLicenseDataStream(false).anyMatch(ld -> ld != LicenseData.DISABLED);
  }

  /**
   * @return the best license - valid first, then maximum expiration date
   */
  @NotNull
  @Override
  public LicenseData getEffectiveLicense() {
    // Returns DISABLED when loading the list failed, since the stream is then empty.
    return getLicenseDataStream(false).max(Comparator.comparing(LicenseCompareObject::forLicenseData))
      .orElse(LicenseData.DISABLED);
  }

  @NotNull
  public LicenseData getBundleLicense() {
    return myBundleLicenseDataProvider.getLicenseData();
  }

  @Override
  public boolean isLicenseInstalled() {
    return getLicenseDataStream(true).anyMatch(ld -> ld != LicenseData.DISABLED);
  }

  /**
   * @return error of the best installed license, or NO_ERROR if there is none
   */
  @NotNull
  @Override
  public StructureLicenseError getInstalledLicenseError() {
    // Ranks the same way as getEffectiveLicense, so if any installed license is valid, a valid
    // one's error is reported even when another installed license has expired.
    return getLicenseDataStream(true).max(Comparator.comparing(LicenseCompareObject::forLicenseData))
      .map(LicenseData::getLicenseError).orElse(StructureLicenseError.NO_ERROR);
  }

  @Override
  public long getReleaseDate() {
    return myVendorManager.getReleaseDate();
  }

  @Override
  public void installLicense(String licenseText, boolean skipValidation) throws LicenseException {
    myVendorManager.installLicense(licenseText, skipValidation);
    // Invalidated only after the vendor call returns; if it throws, the cached list stays until it
    // expires.
    myLicenseDataCache.invalidateAll();
  }

  @Override
  public void uninstallLicense() {
    myVendorManager.uninstallLicense();
    myLicenseDataCache.invalidateAll();
  }

  @Override
  public void checkWritable() throws StructureException {
    // Also throws when loading the license list failed, because the empty stream makes isLicensed
    // false.
    if (!isLicensed()) {
      throw new StructureException(StructureErrors.LICENSE_PROBLEM, "Structure Plugin is in read-only mode (license problem)");
    }
  }

  private Stream<LicenseData> getLicenseDataStream(boolean onlyInstalled) {
    // A load failure is logged and turned into an empty stream, so callers see no licenses rather
    // than an exception.
    try {
      return myLicenseDataCache.get(onlyInstalled).stream();
    } catch (Cache.LoadException e) {
      logger.warn("Error loading license data list", e);
    }
    return Stream.empty();
  }

  private List<LicenseData> loadAllLicenseDataList(boolean onlyInstalled) {
    Predicate<LicenseDataProvider> licenseDataProviderPredicate = onlyInstalled ? this::isInstalledLicenseDataProvider : p -> true;
    return myLicenseDataProviders.stream().filter(licenseDataProviderPredicate)
      .map(LicenseDataProvider::getLicenseData).collect(Collectors.toList());
  }

  private boolean isInstalledLicenseDataProvider(LicenseDataProvider provider) {
    // Sponsored and developer providers are the only ones left out of installed-license queries.
    return !(provider instanceof SponsoredLicenseDataProvider) && !(provider instanceof DeveloperLicenseDataProvider);
  }

  /**
   * Sort key for the best license: validity first, then expiration, with no-expiration ranked in
   * opposite directions for valid and invalid licenses.
   */
  public static class LicenseCompareObject implements Comparable<LicenseCompareObject> {
    private final boolean myValid;
    private final Long myExpiration;

    private LicenseCompareObject(boolean valid, Long expiration) {
      myValid = valid;
      myExpiration = expiration;
    }

    public static LicenseCompareObject forLicenseData(LicenseData licenseData) {
      Long expiration = licenseData.hasExpiration() ? licenseData.getExpirationTimestamp() : null;
      return new LicenseCompareObject(licenseData.isValid(), expiration);
    }

    @Override
    public int compareTo(@NotNull LicenseCompareObject o) {
      if (myValid != o.myValid) {
        // A valid license always ranks above an invalid one, since Boolean.compare puts true above
        // false.
        return Boolean.compare(myValid, o.myValid);
      }
      if (myValid) {
        // Among valid licenses, no expiration ranks highest, then the later expiry; e.g. no expiry
        // > expires at 2000 > expires at 1000.
        return myExpiration == null ? (o.myExpiration == null ? 0 : 1) : o.myExpiration == null ? -1 : Long.compare(myExpiration, o.myExpiration);
      } else {
        // Among invalid licenses, no expiration ranks lowest while a later expiry still ranks
        // higher; e.g. expired at 2000 > expired at 1000 > no expiration.
        return myExpiration == null ? (o.myExpiration == null ? 0 : -1) : o.myExpiration == null ? 1 : Long.compare(myExpiration, o.myExpiration);
      }
    }
  }
}
