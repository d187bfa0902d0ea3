package com.almworks.structure.pages;

import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.util.RunnableE;
import com.almworks.structure.commons.license.StructureLicenseManager;

/**
 * An effect that runs only while the add-on is licensed; otherwise it fails with LICENSE_PROBLEM.
 */
public abstract class AbstractCheckLicenseRunnable implements RunnableE<StructureException> {
  private final StructureLicenseManager myLicenseManager;

  public AbstractCheckLicenseRunnable(StructureLicenseManager licenseManager) {
    myLicenseManager = licenseManager;
  }

  /**
   * Final, so subclasses can't bypass the check; they put their effect in doRun.
   */
  @Override
  public final void run() throws StructureException {
    // Checked on every run, not at construction, so a license lost later stops the effect.
    if (!myLicenseManager.isLicensed()) {
      throw StructureErrors.LICENSE_PROBLEM.withLocalizedMessage("s.pages.license.invalid");
    }
    doRun();
  }

  /**
   * Subclasses put the effect here, never called while unlicensed.
   */
  protected abstract void doRun() throws StructureException;
}
