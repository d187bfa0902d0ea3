/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

import org.joda.time.DateTime;

public interface PluginLicense {
    String getDescription();

    boolean isValid();

    boolean isEvaluation();

    /** none() for a licence without an error. */
    Option<LicenseError> getError();

    Option<DateTime> getExpiryDate();

    Option<DateTime> getMaintenanceExpiryDate();
}
