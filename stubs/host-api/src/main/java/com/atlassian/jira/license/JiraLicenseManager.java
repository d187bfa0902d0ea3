/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.license;

public interface JiraLicenseManager {
    Iterable<LicenseDetails> getLicenses();
    String getServerId();

    /** Whether a licence of the host covers the application. */
    boolean isLicensed(com.atlassian.application.api.ApplicationKey application);

    default LicenseDetails getLicense() {
    return null;
    }
}
