/*
 * Supplies default license values that subclasses override: no licensee name, no serial, no
 * expiry, any server, unlimited users, no features and no extra checks. DISABLED keeps these
 * defaults but reports three minimal features. Both expiration queries pass their timestamp
 * through one shared test, so zero and a date far in the future both read as having no expiration.
 */
package com.almworks.jira.structure.services.license;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public abstract class LicenseData {
  public static final LicenseData DISABLED = new Disabled();

  public String getLicensee() {
    return "--";
  }

  public int getLicenseType() {
    return 0;
  }

  public String getSerial() {
    return null;
  }

  public long getExpirationTimestamp() {
    return 0;
  }

  public long getMaintenanceExpirationDate() {
    return 0;
  }

  public Collection<String> getLicensedServers() {
    return null; // any server
  }

  public boolean isServerLocked() {
    return false;
  }

  public Set<StructureFeature> getSupportedFeatures() {
    return Collections.emptySet();
  }

  /**
   * @return -1 in case of unlimited users.
   */
  public int getMaximumNumberOfUsers() {
    return -1;
  }

  /**
   * Zero also counts as unlimited, not only -1.
   */
  public boolean isUnlimitedNumberOfUsers() {
    return getMaximumNumberOfUsers() <= 0;
  }

  public void extraChecks() throws LicenseException {}

  public boolean hasExpiration() {
    return isValidExpiration(getExpirationTimestamp());
  }

  public boolean hasMaintenanceExpiration() {
    return isValidExpiration(getMaintenanceExpirationDate());
  }

  /**
   * Twenty 365-day years in milliseconds: 20 × 365 × 86,400,000.
   */
  private static final long YEARS20 = 630720000000L;

  /**
   * For example, 0 gives false, and a timestamp 25 years ahead also gives false because the gap
   * exceeds YEARS20.
   */
  private static boolean isValidExpiration(long t) {
    return t > 0 && t - System.currentTimeMillis() < YEARS20;
  }

  static class Disabled extends LicenseData {
    private final EnumSet<StructureFeature> minimumFeatures =
      EnumSet.of(StructureFeature.CONFIG, StructureFeature.BACKUP, StructureFeature.DATABASE);

    @Override
    public Set<StructureFeature> getSupportedFeatures() {
      return minimumFeatures;
    }
  }
}
