/*
 * Treats the plugin as licensed only until a fixed cutoff instant. After that instant,
 * checkLicense throws a license-problem exception.
 */
package com.almworks.structure.pages.license;

import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;

import java.util.GregorianCalendar;

public class TimeBombLicenseManager implements PagesLicenseManager {
  /**
   * Computed once at class load. GregorianCalendar counts months from zero and uses the default
   * time zone, so the exact instant depends on the server's zone.
   */
  private static final long EXPLOSURE_TIME = new GregorianCalendar(2016, 5, 1).getTimeInMillis();

  @Override
  public boolean isLicensed() {
    return System.currentTimeMillis() < EXPLOSURE_TIME;
  }

  @Override
  public void checkLicense() throws StructureException {
    // The check is repeated on every call, so the result flips once the clock passes the cutoff.
    if (!isLicensed()) throw new StructureException(StructureError.LICENSE_PROBLEM, "Structure.Pages plugin is not licensed - please upgrade to a later version");
  }
}
