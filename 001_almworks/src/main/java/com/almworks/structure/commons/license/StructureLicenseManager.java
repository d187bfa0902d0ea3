package com.almworks.structure.commons.license;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.extension.license.LicenseData;
import com.almworks.jira.structure.api.extension.license.LicenseException;
import com.almworks.jira.structure.api.extension.license.StructureLicenseError;

import org.jetbrains.annotations.NotNull;

/**
 * Central view of Structure license state. getEffectiveLicense never returns null; when no license
 * is present it still returns an object whose getLicenseError explains why. installLicense throws
 * LicenseException instead of replacing an existing license unless overrideExisting is true.
 * isLicensed and hasAnyLicense carry the same documented contract.
 */
public interface StructureLicenseManager {

  /**
   * @return true if Structure has any license, whether valid, invalid, or expired
   */
  boolean isLicensed();

  /**
   * @return true if Structure has any license, whether valid, invalid, or expired
   */
  boolean hasAnyLicense();

  /**
   * Return effective license for the current server.
   * It can be one of the following:
   * <li>valid license (returned by JIRA)
   * <li>no license (returned by JIRA; getLicenseError() will return informative error)
   * <li>legacy embedded maintenance license
   * <li>sponsored license
   *
   * @return effective {@code LicenseData}
   * @see #hasAnyLicense()
   */
  @NotNull
  LicenseData getEffectiveLicense();

  /**
   * @return true if a valid license is installed to this JIRA instance
   */
  boolean isLicenseInstalled();

  /**
   * @return status of installed license
   */
  @NotNull
  StructureLicenseError getInstalledLicenseError();

  /**
   * Install license, if possible. When {@code overrideExisting} is set to false and an existing license is installed,
   * or the new license does not match the JIRA instance of some other reason, an exception is thrown.
   *
   * @param licenseString license string
   * @param overrideExisting set to true to replace existing license with the new one
   * @throws LicenseException when license could not be installed
   */
  void installLicense(String licenseString, boolean overrideExisting) throws LicenseException;

  /**
   * Uninstall all installed licenses
   */
  void uninstallLicense();

  /**
   * Return maximum of Structure maintenance expiration timestamp and plugin build date.
   *
   * @return release date of newest available code
   */
  long getReleaseDate();

  /**
   * Ensure administrative permissions are available and Structure can be configured
   * @throws StructureException if Structure configuration is not possible
   */
  void checkWritable() throws StructureException;

  /**
   * Marks a license validation run in progress; managers that don't track it ignore the call.
   */
  default void setValidationInProgress(boolean validationInProgress) {}
}
