/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.upm.api.license.entity;

public interface PluginLicense {
    com.atlassian.upm.api.util.Option<String> getSupportEntitlementNumber();
    boolean isValid();
    com.atlassian.upm.api.util.Option<LicenseError> getError();
    Organization getOrganization();
    LicenseType getLicenseType();
    boolean isEvaluation();
    boolean isDataCenter();
    boolean isUnlimitedNumberOfUsers();
    com.atlassian.upm.api.util.Option<Integer> getMaximumNumberOfUsers();
    com.atlassian.upm.api.util.Option<org.joda.time.DateTime> getExpiryDate();
    com.atlassian.upm.api.util.Option<org.joda.time.DateTime> getMaintenanceExpiryDate();
    java.util.Optional<java.time.ZonedDateTime> getExpiryZonedDate();
    java.util.Optional<java.time.ZonedDateTime> getMaintenanceExpiryZonedDate();
    String getServerId();
}
