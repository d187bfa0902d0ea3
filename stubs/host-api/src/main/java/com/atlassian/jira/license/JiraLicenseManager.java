/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.license;

public interface JiraLicenseManager {
    Iterable<LicenseDetails> getLicenses();
    String getServerId();

    /** Is the host licensed for the application (e.g. jira-software)? */
    boolean isLicensed(com.atlassian.application.api.ApplicationKey application);

    default LicenseDetails getLicense() {
    return null;
    }
}
