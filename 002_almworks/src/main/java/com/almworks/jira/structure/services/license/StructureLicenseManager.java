package com.almworks.jira.structure.services.license;

import com.almworks.jira.structure.api.StructureException;

import org.jetbrains.annotations.NotNull;

/**
 * Facade for checking and managing the Structure license state.
 */
public interface StructureLicenseManager {
  boolean isLicensed();
  boolean hasAnyLicense();
  @NotNull
  LicenseData getEffectiveLicense();
  boolean isLicenseInstalled();
  /**
   * @return important license error that has meaning for user, or NO_ERROR
   */
  @NotNull
  StructureLicenseError getInstalledLicenseError();
  /**
   * allowClientMode is passed through to the implementation unchanged.
   */
  void installLicense(String licenseString, boolean allowClientMode) throws LicenseException;
  void uninstallLicense();
  /**
   * Release date as a long value, compared against license dates by implementations.
   */
  long getReleaseDate();

  /**
   * @throws StructureException (of type {@link com.almworks.jira.structure.api.StructureError#LICENSE_PROBLEM})
   *      if Structure license did not allow editing
   */
  void checkWritable() throws StructureException;

  /**
   * this should be set to true when license validation is performed, so that license manager does not throw exceptions
   * caused by invalid license state, and lets the license check to work
   */
  void setValidationInProgress(boolean validationInProgress);
}
