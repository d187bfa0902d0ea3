/*
 * No-op base for StructureLicenseManager: installing, uninstalling, checkWritable and
 * setValidationInProgress do nothing, and getReleaseDate returns 0 unless a subclass overrides it.
 */
package com.almworks.jira.structure.services.license;

import com.almworks.jira.structure.api.StructureException;

public abstract class AbstractStructureLicenseManager implements StructureLicenseManager {
  @Override
  public void installLicense(String licenseText, boolean skipValidation) throws LicenseException {
  }

  @Override
  public void uninstallLicense() {
  }

  @Override
  public long getReleaseDate() {
    return 0;
  }

  @Override
  public void checkWritable() throws StructureException {
  }

  @Override
  public void setValidationInProgress(boolean validationInProgress) {

  }
}
