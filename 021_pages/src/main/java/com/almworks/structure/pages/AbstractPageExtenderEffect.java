/*
 * Runs a page-extending effect only under a valid Structure license: run checks the license
 * manager, throws a license error if unlicensed, and otherwise delegates to the subclass's doRun.
 */
package com.almworks.structure.pages;

import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.util.StructureRunnable;
import com.almworks.structure.commons.license.StructureLicenseManager;

public abstract class AbstractPageExtenderEffect implements StructureRunnable {
  private final StructureLicenseManager myLicenseManager;

  public AbstractPageExtenderEffect(StructureLicenseManager licenseManager) {
    myLicenseManager = licenseManager;
  }

  /**
   * Declared final so that subclasses cannot bypass the license check.
   */
  @Override
  public final void run() throws StructureException {
      if (!myLicenseManager.isLicensed()) {
          throw StructureError.LICENSE_PROBLEM
                  .withLocalizedMessage("s.pages.license.invalid");
      }
      doRun();
  }

  /**
   * Subclasses implement the actual effect here.
   */
  protected abstract void doRun() throws StructureException;
}
