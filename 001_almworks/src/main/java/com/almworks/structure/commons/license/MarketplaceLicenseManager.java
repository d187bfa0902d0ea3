/*
 * Answers licensing questions from the license that the UPM PluginLicenseManager holds for the
 * plugin, combined with the app support store's block list keyed by support entitlement number.
 * getPluginLicense unwraps the UPM Option to a license or null, and every public method starts
 * from it. A license counts as licensed only if UPM calls it valid and its entitlement number is
 * not blocked. getEffectiveLicense wraps the license in MarketplaceLicenseData, which maps UPM
 * fields onto LicenseData, or returns DISABLED when none is installed.
 */
package com.almworks.structure.commons.license;

import com.almworks.jira.structure.api.extension.license.AppSupportStoreReader;
import com.almworks.jira.structure.api.extension.license.LicenseData;
import com.almworks.jira.structure.api.extension.license.StructureLicenseError;
import com.almworks.jira.structure.api.extension.license.StructureLicenseType;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.Organization;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MarketplaceLicenseManager extends AbstractLicenseManager {
  private static final Logger logger = LoggerFactory.getLogger(MarketplaceLicenseManager.class);

  private final PluginLicenseManager myPluginLicenseManager;
  private final AppSupportStoreReader myAppSupportStore;

  public MarketplaceLicenseManager(PluginLicenseManager pluginLicenseManager, AppSupportStoreReader appSupportStore) {
    myPluginLicenseManager = pluginLicenseManager;
    myAppSupportStore = appSupportStore;
  }

  @Override
  public boolean isLicensed() {
    PluginLicense license = getPluginLicense();
    // An undefined entitlement number is passed to the block check as null.
    return license != null && license.isValid() && !myAppSupportStore.isLicenseBlocked(getOrElse(license.getSupportEntitlementNumber(), null));
  }

  /**
   * Unwraps a UPM Option, returning the fallback when it is empty.
   */
  public static <T> T getOrElse(Option<T> option, T _else) {
    return option.isDefined() ? option.get() : _else;
  }

  @Override
  public boolean hasAnyLicense() {
    // Any installed license counts, even an invalid one.
    return isLicenseInstalled();
  }

  @Override
  @NotNull
  public LicenseData getEffectiveLicense() {
    PluginLicense license = getPluginLicense();
    return license != null ? new MarketplaceLicenseData(license) : LicenseData.DISABLED;
  }

  private PluginLicense getPluginLicense() {
    // The UPM Option is iterable; the loop returns its single value at once, and an empty Option
    // falls through to null.
    for (PluginLicense license : myPluginLicenseManager.getLicense())
      return license;
    return null;
  }

  @Override
  public boolean isLicenseInstalled() {
    return getPluginLicense() != null;
  }

  @Override
  @NotNull
  public StructureLicenseError getInstalledLicenseError() {
    PluginLicense license = getPluginLicense();
    if (license != null) {
      // Returns on the first error listed; USER_MISMATCH and EDITION_MISMATCH both map to the
      // users mismatch, any other kind to UNKNOWN_ERROR.
      for (LicenseError error : license.getError()) {
        switch (error) {
          case EXPIRED:
            return StructureLicenseError.EXPIRED;
          case VERSION_MISMATCH:
            return StructureLicenseError.UNSUPPORTED_VERSION;
          case USER_MISMATCH:
          case EDITION_MISMATCH:
            return StructureLicenseError.JIRA_LICENSE_MISMATCH_USERS;
          case TYPE_MISMATCH:
            return StructureLicenseError.TYPE_MISMATCH;
          default:
            return StructureLicenseError.UNKNOWN_ERROR;
        }
      }
      // Reached only when UPM lists no error, so an expired license that is also blocked reports
      // EXPIRED.
      if (myAppSupportStore.isLicenseBlocked(getOrElse(license.getSupportEntitlementNumber(), null)))
        return StructureLicenseError.REVOKED_LICENSE;
    }
    return StructureLicenseError.NO_ERROR;
  }

  /**
   * Adapter that reads each value live from the wrapped UPM license instead of copying it.
   */
  private static class MarketplaceLicenseData extends LicenseDataImpl {
    @NotNull
    private final PluginLicense myLicense;

    public MarketplaceLicenseData(@NotNull PluginLicense license) {
      super(new LicenseTimeEnv(), null);
      myLicense = license;
    }

    @Override
    public boolean hasExpiration() {
      return myLicense.getExpiryDate().isDefined();
    }

    @Override
    public long getExpirationTimestamp() {
      // Returns the Option's value if present; 0 otherwise, so callers check hasExpiration first.
      for (DateTime expiryDate : myLicense.getExpiryDate()) {
        return expiryDate.getMillis();
      }
      return 0;
    }

    @Override
    public boolean hasMaintenanceExpiration() {
      return myLicense.getMaintenanceExpiryDate().isDefined();
    }

    @Override
    public long getMaintenanceExpirationDate() {
      for (DateTime expiryDate : myLicense.getMaintenanceExpiryDate()) {
        return expiryDate.getMillis();
      }
      return 0;
    }

    @Override
    public int getMaximumNumberOfUsers() {
      // An undefined user limit becomes 0.
      return getOrElse(myLicense.getMaximumNumberOfUsers(), 0);
    }

    @Override
    public boolean isUnlimitedNumberOfUsers() {
      return myLicense.isUnlimitedNumberOfUsers();
    }

    @Override
    public Collection<String> getLicensedServers() {
      String serverId = myLicense.getServerId();
      // A null or empty server id yields null rather than an empty set, and isServerLocked relies
      // on that.
      return StringUtils.isEmpty(serverId) ? null : Collections.singleton(serverId);
    }

    @Override
    public boolean isServerLocked() {
      return getLicensedServers() != null;
    }

    @Override
    public String getLicensee() {
      Organization organization = myLicense.getOrganization();
      if (organization != null) {
        String name = organization.getName();
        if (name != null)
          return name;
      }
      // Placeholder when the license has no organization or the organization has no name.
      return "--";
    }

    @Override
    public StructureLicenseType getLicenseType() {
      // Types not listed here fall through to the evaluation check, e.g. a commercial evaluation
      // maps to EVALUATION.
      switch (myLicense.getLicenseType()) {
        case COMMUNITY:
        case NON_PROFIT:
        case OPEN_SOURCE:
          return StructureLicenseType.FREE;
        case DEVELOPER:
        case TESTING:
          return StructureLicenseType.DEVELOPER;
      }
      return myLicense.isEvaluation() ? StructureLicenseType.EVALUATION : StructureLicenseType.COMMERCIAL;
    }

    @Override
    @Nullable
    public String getSerial() {
      return getOrElse(myLicense.getSupportEntitlementNumber(), null);
    }

    @Override
    public long getSerialNumber() {
      // Always 0; the entitlement number is exposed through getSerial instead.
      return 0;
    }

    @Override
    public boolean isMarketplaceLicense() {
      return true;
    }

    @Override
    public boolean equals(Object o) {
      // Equality and hash code both follow the wrapped license.
      return o == this || o instanceof MarketplaceLicenseData && myLicense.equals(((MarketplaceLicenseData) o).myLicense);
    }

    @Override
    public int hashCode() {
      return myLicense.hashCode();
    }
  }
}
