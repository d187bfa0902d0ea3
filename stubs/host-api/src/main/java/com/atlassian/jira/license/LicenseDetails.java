/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.license;

public interface LicenseDetails {
    boolean isUnlimitedNumberOfUsers();
    boolean isEvaluation();
    boolean isCommunity();
    boolean isDemonstration();
    boolean isDeveloper();
    boolean isNonProfit();
    boolean isOpenSource();
    String getOrganisation();
    JiraLicense getJiraLicense();

    default int getMaximumNumberOfUsers() {
    return 0;
    }

    default String getSupportEntitlementNumber() {
    return null;
    }

    default boolean isLicenseSet() {
    return false;
    }
}
