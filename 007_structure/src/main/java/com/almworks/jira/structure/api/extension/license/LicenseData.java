package com.almworks.jira.structure.api.extension.license;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a license says: who holds it, its type, limits and expiration, and whether it is valid.
 */
public interface LicenseData {
  /**
   * No license: not valid, type {@link StructureLicenseType#DISABLED}.
   */
  LicenseData DISABLED = new Disabled(StructureLicenseError.NO_LICENSE);

  /**
   * False for Disabled; getLicenseError then tells why.
   */
  boolean isValid();

  @NotNull
  StructureLicenseError getLicenseError();

  String getLicensee();

  StructureLicenseType getLicenseType();

  @Nullable
  String getSerial();

  long getSerialNumber();

  boolean hasExpiration();

  /**
   * Meaningful only when hasExpiration is true; Disabled returns 0.
   */
  long getExpirationTimestamp();

  boolean hasMaintenanceExpiration();

  /**
   * Meaningful only when hasMaintenanceExpiration is true.
   */
  long getMaintenanceExpirationDate();

  /**
   * @return the servers the license is locked to, or null for any server
   */
  @Nullable
  Collection<String> getLicensedServers();

  boolean isServerLocked();

  /**
   * @return the user limit; check {@link #isUnlimitedNumberOfUsers()} first
   */
  int getMaximumNumberOfUsers();

  boolean isUnlimitedNumberOfUsers();

  /**
   * Checks the license against the running host (version, server, users) and throws if it does
   * not fit.
   */
  void extraChecks() throws LicenseException;

  boolean isMarketplaceLicense();

  @NotNull
  default StructureLicenseHosting getLicenseHosting() {
    return StructureLicenseHosting.SERVER;
  }

  /**
   * @return true if the license may be used on a data center deployment of the host
   */
  default boolean isDataCenterCompatible() {
    // DATA_CENTER and LEGACY both count as compatible; only SERVER does not.
    return getLicenseHosting() != StructureLicenseHosting.SERVER;
  }

  @NotNull
  default LicenseSource getLicenseSource() {
    // Never returns BUNDLE; an implementation must override this to report a bundle license.
    return isMarketplaceLicense() ? LicenseSource.MARKETPLACE : LicenseSource.VENDOR;
  }

  /**
   * The state without a usable license, carrying the error that made it so.
   */
  class Disabled implements LicenseData {
    private final StructureLicenseError myError;

    public Disabled(@Nullable StructureLicenseError error) {
      // A null error becomes NO_LICENSE, so getLicenseError never returns null.
      myError = error == null ? StructureLicenseError.NO_LICENSE : error;
    }

    @Override
    public boolean isValid() {
      return false;
    }

    @NotNull
    @Override
    public StructureLicenseError getLicenseError() {
      return myError;
    }

    @Override
    public String getLicensee() {
      // A placeholder shown in place of a licensee name.
      return "--";
    }

    @Override
    public StructureLicenseType getLicenseType() {
      return StructureLicenseType.DISABLED;
    }

    @Override
    public String getSerial() {
      return null;
    }

    @Override
    public long getSerialNumber() {
      return 0;
    }

    @Override
    public boolean hasExpiration() {
      return false;
    }

    @Override
    public long getExpirationTimestamp() {
      return 0;
    }

    @Override
    public boolean hasMaintenanceExpiration() {
      return false;
    }

    @Override
    public long getMaintenanceExpirationDate() {
      return 0;
    }

    @Override
    public Collection<String> getLicensedServers() {
      // Null means no server list, and isServerLocked is false as well.
      return null;
    }

    @Override
    public boolean isServerLocked() {
      return false;
    }

    @Override
    public int getMaximumNumberOfUsers() {
      // Zero users and not unlimited, so no user count fits this license.
      return 0;
    }

    @Override
    public boolean isUnlimitedNumberOfUsers() {
      return false;
    }

    @Override
    public void extraChecks() throws LicenseException {
      // Always throws, carrying the error given at construction.
      throw new LicenseException(myError);
    }

    @Override
    public boolean isMarketplaceLicense() {
      return false;
    }

    @Override
    public String toString() {
      return "LicenseData.Disabled(" + myError + ")";
    }
  }
}
