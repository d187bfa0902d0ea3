/*
 * Contract for asking whether the license has expired and when it expires.
 */
package com.almworks.jira.psdpreview;

import java.util.Date;

public interface LicenseManager {
    boolean isLicenseExpired();
    Date expirationDate();
}
