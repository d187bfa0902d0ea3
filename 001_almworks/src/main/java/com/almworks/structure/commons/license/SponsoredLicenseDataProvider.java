/*
 * Grants the app a free, server-locked license derived from Jira's own licenses. This happens when
 * at least one Jira license is installed and each is a community, demonstration, developer,
 * non-profit or open-source license. The license keeps the licensee and the Jira server id. Its
 * extraChecks repeats the free test against the Jira licenses present at call time.
 */
package com.almworks.structure.commons.license;

import com.almworks.jira.structure.api.extension.license.LicenseData;
import com.almworks.jira.structure.api.extension.license.LicenseException;
import com.almworks.jira.structure.api.extension.license.StructureLicenseError;
import com.almworks.jira.structure.api.extension.license.StructureLicenseType;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Free license if all installed Jira licenses are free
 */
public class SponsoredLicenseDataProvider implements LicenseDataProvider {
  private final JiraLicenseManager myJiraLicenseManager;
  private final LicenseTimeEnv myTimeEnv;

  public SponsoredLicenseDataProvider(JiraLicenseManager jiraLicenseManager, LicenseTimeEnv timeEnv) {
    myJiraLicenseManager = jiraLicenseManager;
    myTimeEnv = timeEnv;
  }

  @Override
  @NotNull
  public LicenseData getLicenseData() {
    // check all jira licenses
    Iterable<LicenseDetails> licenses = myJiraLicenseManager.getLicenses();
    // Ends holding the last license seen, and stays null when Jira has no licenses, which gives
    // DISABLED. Example: [community, non-profit] gives a license named after the non-profit's
    // organisation, while [community, commercial] stops at the commercial one and gives DISABLED.
    LicenseDetails lastLicense = null;
    boolean anyNonFreeLicense = false;
    for (LicenseDetails license : licenses) {
      lastLicense = license;
      if (!isFreeJiraLicense(license)) {
        anyNonFreeLicense = true;
        break;
      }
    }
    if (lastLicense != null && !anyNonFreeLicense) {
      return new SponsoredLicense(lastLicense, myJiraLicenseManager.getServerId());
    }
    return LicenseDataImpl.DISABLED;
  }

  private boolean isFreeJiraLicense(LicenseDetails license) {
    // A null entry counts as non-free, which makes the whole result DISABLED.
    if (license == null) return false;
    return license.isCommunity() || license.isDemonstration() || license.isDeveloper() || license.isNonProfit() || license.isOpenSource();
  }

  class SponsoredLicense extends LicenseDataImpl {
    private final String myLicensee;
    private final String myServerId;

    public SponsoredLicense(LicenseDetails license, String serverId) {
      // As a non-static inner class it passes the outer provider's time source and Jira license
      // manager to the base class.
      super(myTimeEnv, myJiraLicenseManager);
      myServerId = serverId;
      myLicensee = StructureUtil.nn(license.getOrganisation());
    }

    @Override
    public StructureLicenseType getLicenseType() {
      return StructureLicenseType.FREE;
    }

    @Override
    public String getLicensee() {
      return myLicensee;
    }

    @Override
    public Collection<String> getLicensedServers() {
      return Collections.singleton(myServerId);
    }

    @Override
    public boolean isServerLocked() {
      return true;
    }

    /**
     * Rereads Jira's licenses instead of relying on the check made when this object was built. It
     * is final so subclasses cannot skip it.
     */
    @Override
    public final void extraChecks() throws LicenseException {
      for (LicenseDetails license : myJiraLicenseManager.getLicenses()) {
        if (!isFreeJiraLicense(license)) throw new LicenseException(StructureLicenseError.FREE_LICENSE_EXPECTED);
      }
    }

    @Override
    public boolean equals(Object o) {
      // Two sponsored licenses are equal when licensee and server id match, whichever Jira license
      // they were built from.
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      SponsoredLicense that = (SponsoredLicense) o;
      return Objects.equals(myLicensee, that.myLicensee) &&
        Objects.equals(myServerId, that.myServerId);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myLicensee, myServerId);
    }
  }
}
