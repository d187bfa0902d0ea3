/*
 * Base license manager whose operations all do nothing: installing, uninstalling, write checks and
 * validation-flag changes never throw, and the release date is reported as 0. Subclasses can
 * override these defaults.
 */
package com.almworks.structure.commons.license;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.extension.license.LicenseException;

public abstract class AbstractLicenseManager implements StructureLicenseManager {
  @Override
  public void installLicense(String licenseText, boolean skipValidation) throws LicenseException {}

  @Override
  public void uninstallLicense() {}

  @Override
  public long getReleaseDate() {
    return 0;
  }

  @Override
  public void checkWritable() throws StructureException {}

  @Override
  public void setValidationInProgress(boolean validationInProgress) {}
}
