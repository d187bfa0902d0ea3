/*
 * Adapts the plugin license held by the plugin license manager to the Structure license interface,
 * and lets the app-support store block a license by its support entitlement number. Every query
 * fetches the current plugin license again through getPluginLicense, so nothing is cached here and
 * each call sees the present state. isLicensed combines plugin validity with the block check.
 * getInstalledLicenseError translates the plugin's error into a Structure error and reports a
 * blocked license as revoked. The nested license-data class wraps one plugin license and answers
 * expiry, user limit, server lock, licensee and type queries from it.
 */
package com.almworks.jira.structure.services.license;

import com.almworks.jira.structure.services.appsupport.AppSupportStore;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.Organization;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MarketplaceStructureLicenseManager extends AbstractStructureLicenseManager {
  private static final Logger logger = LoggerFactory.getLogger(MarketplaceStructureLicenseManager.class);

  private final PluginLicenseManager myPluginLicenseManager;
  private final AppSupportStore myAppSupportStore;

  public MarketplaceStructureLicenseManager(PluginLicenseManager pluginLicenseManager,
      AppSupportStore appSupportStore)
  {
    myPluginLicenseManager = pluginLicenseManager;
    myAppSupportStore = appSupportStore;
  }

  @Override
  public boolean isLicensed() {
    PluginLicense pluginLicense = getPluginLicense();
    // Licensed only when a plugin license exists, the plugin reports it valid, and its support
    // entitlement number is not blocked; a missing license short-circuits before either call.
    return pluginLicense != null && pluginLicense.isValid() && !myAppSupportStore.isLicenseBlocked(pluginLicense.getSupportEntitlementNumber());
  }

  @Override
  public boolean hasAnyLicense() {
    // Any installed plugin license counts here, even an invalid or blocked one.
    return isLicenseInstalled();
  }

  @Override
  @NotNull
  public LicenseData getEffectiveLicense() {
    PluginLicense pluginLicense = getPluginLicense();
    // With no plugin license the disabled license data is returned, so the result is never null.
    if (pluginLicense != null)
      return new MarketplaceLicenseData(pluginLicense);
    else
      return LicenseData.DISABLED;
  }

  private PluginLicense getPluginLicense() {
    // getLicense yields an iterable; the loop returns its first element, or null when it yields
    // nothing, which the other methods treat as no license installed.
    for (PluginLicense pluginLicense : myPluginLicenseManager.getLicense())
      return pluginLicense;
    return null;
  }

  @Override
  public boolean isLicenseInstalled() {
    return getPluginLicense() != null;
  }

  @Override
  @NotNull
  public StructureLicenseError getInstalledLicenseError() {
    PluginLicense pluginLicense = getPluginLicense();
    if (pluginLicense != null) {
      // Only the first error the plugin yields is mapped, and every switch branch returns, so once
      // an error is present the block check below is never reached; an error kind not named here
      // becomes UNKNOWN_ERROR.
      for (LicenseError error : pluginLicense.getError())
        switch (error) {
        // direct mapping
        case EXPIRED:
          return StructureLicenseError.EXPIRED;

        // approximate mapping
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

      // Reached only for a license with no reported error, where a blocked entitlement number
      // turns it into REVOKED_LICENSE.
      if (myAppSupportStore.isLicenseBlocked(pluginLicense.getSupportEntitlementNumber()))
        return StructureLicenseError.REVOKED_LICENSE;
    }
    // Also returned when no plugin license is installed at all.
    return StructureLicenseError.NO_ERROR;
  }

  /**
   * Wraps a single plugin license; equals and hashCode delegate to it, so two wrappers of equal
   * licenses compare equal.
   */
  private static class MarketplaceLicenseData extends LicenseData {
    @NotNull
    private final PluginLicense myLicense;

    public MarketplaceLicenseData(@NotNull PluginLicense license) {
      myLicense = license;
    }

    @Override
    public boolean hasExpiration() {
      return myLicense.getExpiryDate().isDefined();
    }

    @Override
    public long getExpirationTimestamp() {
      // Converts the first value the optional expiry yields into epoch milliseconds.
      for (DateTime expiryDate : myLicense.getExpiryDate())
        return expiryDate.getMillis();
      // this should not happen (checked by hasExpiration)
      return 0;
    }

    @Override
    public boolean hasMaintenanceExpiration() {
      return myLicense.getMaintenanceExpiryDate().isDefined();
    }

    @Override
    public long getMaintenanceExpirationDate() {
      for (DateTime maintenanceExpiryDate : myLicense.getMaintenanceExpiryDate())
        return maintenanceExpiryDate.getMillis();
      // this should not happen (checked by hasMaintenanceExpiration)
      return 0;
    }

    @Override
    public int getMaximumNumberOfUsers() {
      // An undefined user limit reads as 0.
      return myLicense.getMaximumNumberOfUsers().getOrElse(0);
    }

    @Override
    public boolean isUnlimitedNumberOfUsers() {
      return myLicense.isUnlimitedNumberOfUsers();
    }

    @Override
    public Collection<String> getLicensedServers() {
      String baseUrl = myLicense.getServerId();
      // an empty server id means the license is not server-locked
      return StringUtils.isEmpty(baseUrl) ? null : Collections.singleton(baseUrl);
    }

    @Override
    public boolean isServerLocked() {
      // Server-locked exactly when getLicensedServers returns a set, that is when the plugin
      // license carries a non-empty server id.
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
      // A missing organization and a missing organization name both give the "--" placeholder.
      return "--";
    }

    @Override
    public StructureLicenseType getLicenseType() {
      // Community, non-profit and open-source map to FREE, developer and testing to DEVELOPER; any
      // other type becomes EVALUATION if flagged as evaluation, else COMMERCIAL.
      switch (myLicense.getLicenseType()) {
      case COMMUNITY:
      case NON_PROFIT:
      case OPEN_SOURCE:
        return StructureLicenseType.FREE;

      case DEVELOPER:
      case TESTING:
        return StructureLicenseType.DEVELOPER;

      default:
        if (myLicense.isEvaluation())
          return StructureLicenseType.EVALUATION;
        else
          return StructureLicenseType.COMMERCIAL;
      }
    }

    @Override
    public String getSerial() {
      // Null when the license has no support entitlement number.
      return myLicense.getSupportEntitlementNumber().getOrElse((String) null);
    }

    @Override
    public long getSerialNumber() {
      // Always 0 here; the textual serial comes from getSerial.
      return 0;
    }

    @Override
    public boolean isMarketplaceLicense() {
      return true;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this)
        return true;

      return o instanceof MarketplaceLicenseData &&
          myLicense.equals(((MarketplaceLicenseData) o).myLicense);
    }

    @Override
    public int hashCode() {
      return myLicense.hashCode();
    }
  }

}
