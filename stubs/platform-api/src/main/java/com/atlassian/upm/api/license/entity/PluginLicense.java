/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

import org.joda.time.DateTime;

/** A plug-in licence; the details past validity, evaluation, error and dates answer "not given" unless the licence holds them. */
public interface PluginLicense {
    String getDescription();

    boolean isValid();

    boolean isEvaluation();

    /** none() for a licence without an error. */
    Option<LicenseError> getError();

    Option<DateTime> getExpiryDate();

    Option<DateTime> getMaintenanceExpiryDate();
    default com.atlassian.upm.api.util.Option<String> getSupportEntitlementNumber() {
        return com.atlassian.upm.api.util.Option.none();
    }
    default Organization getOrganization() {
        return null;
    }
    default LicenseType getLicenseType() {
        return null;
    }
    default boolean isDataCenter() {
        return false;
    }
    default boolean isUnlimitedNumberOfUsers() {
        return false;
    }
    default com.atlassian.upm.api.util.Option<Integer> getMaximumNumberOfUsers() {
        return com.atlassian.upm.api.util.Option.none();
    }
    default java.util.Optional<java.time.ZonedDateTime> getExpiryZonedDate() {
        return java.util.Optional.empty();
    }
    default java.util.Optional<java.time.ZonedDateTime> getMaintenanceExpiryZonedDate() {
        return java.util.Optional.empty();
    }
    default String getServerId() {
        return null;
    }
}
