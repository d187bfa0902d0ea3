/*
 * Adapts the UPM plugin license into the app's LicenseData form, or reports DISABLED when UPM
 * holds no license. The two factories differ only in whether the data claims a bundle or a
 * Marketplace source. Each wrapper reads the UPM license and the support store live. It treats a
 * blocked support entitlement number as both invalid and revoked.
 */
package com.almworks.structure.commons.license;

import com.almworks.jira.structure.api.extension.license.AppSupportStoreReader;
import com.almworks.jira.structure.api.extension.license.LicenseData;
import com.almworks.jira.structure.api.extension.license.LicenseException;
import com.almworks.jira.structure.api.extension.license.LicenseSource;
import com.almworks.jira.structure.api.extension.license.StructureLicenseError;
import com.almworks.jira.structure.api.extension.license.StructureLicenseHosting;
import com.almworks.jira.structure.api.extension.license.StructureLicenseType;
import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.Organization;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wrapper to PluginLicense
 */
public class MarketplaceLicenseDataProvider implements LicenseDataProvider {
  private final PluginLicenseManager myPluginLicenseManager;
  private final AppSupportStoreReader myAppSupportStore;
  private final boolean myBundleLicense;

  private MarketplaceLicenseDataProvider(PluginLicenseManager pluginLicenseManager, AppSupportStoreReader appSupportStore, boolean isBundleLicense) {
    myPluginLicenseManager = pluginLicenseManager;
    myAppSupportStore = appSupportStore;
    myBundleLicense = isBundleLicense;
  }

  public static MarketplaceLicenseDataProvider createForApp(PluginLicenseManager pluginLicenseManager, AppSupportStoreReader appSupportStore) {
    return new MarketplaceLicenseDataProvider(pluginLicenseManager, appSupportStore, false);
  }

  public static MarketplaceLicenseDataProvider createForBundle(PluginLicenseManager pluginLicenseManager, AppSupportStoreReader appSupportStore) {
    return new MarketplaceLicenseDataProvider(pluginLicenseManager, appSupportStore, true);
  }

  /**
   * Unwraps a UPM Option, returning the fallback when it is empty; used with null for the support
   * entitlement number and 0 for the user count.
   */
  public static <T> T getOrElse(Option<T> o, T _else) {
    return o.isDefined() ? o.get() : _else;
  }

  @Override
  @NotNull
  public LicenseData getLicenseData() {
    // A new wrapper is built on every call, so no license state is kept between calls.
    PluginLicense license = getOrElse(myPluginLicenseManager.getLicense(), null);
    if (license != null) return new MarketplaceLicenseData(license, myBundleLicense);
    return LicenseData.DISABLED;
  }


  /**
   * Non-static so the validity and error checks can reach the outer provider's support store.
   */
  private class MarketplaceLicenseData implements LicenseData {
    @NotNull
    private final PluginLicense myLicense;
    private final boolean myBundleLicense;

    public MarketplaceLicenseData(@NotNull PluginLicense license, boolean isBundleLicense) {
      myLicense = license;
      myBundleLicense = isBundleLicense;
    }

    @Override
    public boolean isValid() {
      // A license UPM calls valid still counts as invalid when the support store blocks its
      // support entitlement number, which is passed as null when UPM has none.
      return myLicense.isValid() &&
        !myAppSupportStore.isLicenseBlocked(getOrElse(myLicense.getSupportEntitlementNumber(), null));
    }

    @Override
    @NotNull
    public StructureLicenseError getLicenseError() {
      // Every case returns, so only the first UPM error is mapped. UPM errors also take precedence
      // over the revocation check below, so an expired, blocked license reports EXPIRED.
      for (LicenseError error : myLicense.getError()) {
        switch (error) {
          case EXPIRED: return StructureLicenseError.EXPIRED;
          case VERSION_MISMATCH: return StructureLicenseError.UNSUPPORTED_VERSION;
          case USER_MISMATCH: // fallthrough
          case EDITION_MISMATCH: return StructureLicenseError.JIRA_LICENSE_MISMATCH_USERS;
          case TYPE_MISMATCH: return StructureLicenseError.TYPE_MISMATCH;
          default: return StructureLicenseError.UNKNOWN_ERROR;
        }
      }
      if (myAppSupportStore.isLicenseBlocked(getOrElse(myLicense.getSupportEntitlementNumber(), null))) {
        return StructureLicenseError.REVOKED_LICENSE;
      }
      return StructureLicenseError.NO_ERROR;
    }

    @Override
    public boolean hasExpiration() {
      return myLicense.getExpiryZonedDate().isPresent();
    }

    @Override
    public long getExpirationTimestamp() {
      // Epoch milliseconds, or 0 when there is no expiry date; hasExpiration tells the two apart.
      return myLicense.getExpiryZonedDate().map(zdt -> zdt.toInstant().toEpochMilli()).orElse(0L);
    }

    @Override
    public boolean hasMaintenanceExpiration() {
      return myLicense.getMaintenanceExpiryZonedDate().isPresent();
    }

    @Override
    public long getMaintenanceExpirationDate() {
      return myLicense.getMaintenanceExpiryZonedDate().map(zdt -> zdt.toInstant().toEpochMilli()).orElse(0L);
    }

    @Override
    public int getMaximumNumberOfUsers() {
      // 0 when UPM reports no maximum.
      return getOrElse(myLicense.getMaximumNumberOfUsers(), 0);
    }

    @Override
    public boolean isUnlimitedNumberOfUsers() {
      return myLicense.isUnlimitedNumberOfUsers();
    }

    public void extraChecks() throws LicenseException {
    }

    public Collection<String> getLicensedServers() {
      // only one server
      String serverId = myLicense.getServerId();
      // Returns null rather than an empty set when UPM has no server id, which is what
      // isServerLocked tests.
      return StringUtils.isEmpty(serverId) ? null : Collections.singleton(serverId);
    }

    public boolean isServerLocked() {
      return getLicensedServers() != null;
    }

    @Override
    public String getLicensee() {
      Organization organization = myLicense.getOrganization();
      if (organization != null) {
        String name = organization.getName();
        if (name != null) return name;
      }
      // "--" when there is no organization or it has no name.
      return "--";
    }

    @Override
    public StructureLicenseType getLicenseType() {
      // Evaluation is checked only in the default branch, so a community or developer license that
      // is also an evaluation keeps its FREE or DEVELOPER type.
      switch (myLicense.getLicenseType()) {
        case COMMUNITY:  // fallthrough
        case NON_PROFIT: // fallthrough
        case OPEN_SOURCE: return StructureLicenseType.FREE;
        case DEVELOPER:  // fallthrough
        case TESTING: return StructureLicenseType.DEVELOPER;
        default:
          if (myLicense.isEvaluation()) return StructureLicenseType.EVALUATION;
          return StructureLicenseType.COMMERCIAL;
      }
    }

    @Override
    @Nullable
    public String getSerial() {
      return getOrElse(myLicense.getSupportEntitlementNumber(), null);
    }

    public long getSerialNumber() {
      return 0;
    }

    @Override
    public boolean isMarketplaceLicense() {
      return true;
    }

    @Override
    @NotNull
    public StructureLicenseHosting getLicenseHosting() {
      // Example: a valid non-DC license running on Data Center reports LEGACY, while an invalid
      // one there reports SERVER.
      if (myLicense.isDataCenter()) return StructureLicenseHosting.DATA_CENTER;
      // a valid non-DC license on Data Center must be a legacy license
      return CommonUtil.isDataCenter() && myLicense.isValid() ? StructureLicenseHosting.LEGACY
        : StructureLicenseHosting.SERVER;
    }

    @Override
    public boolean equals(Object o) {
      // Equality and hash use only the wrapped license, not the bundle flag, so app and bundle
      // wrappers of the same PluginLicense are equal.
      return (o == this)
        || (o instanceof MarketplaceLicenseData && myLicense.equals(((MarketplaceLicenseData) o).myLicense));
    }

    @Override
    public int hashCode() {
      return myLicense.hashCode();
    }

    @NotNull
    public LicenseSource getLicenseSource() {
      return myBundleLicense ? LicenseSource.BUNDLE : LicenseSource.MARKETPLACE;
    }
  }
}
