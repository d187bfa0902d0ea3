/*
 * Treats the license as expired only once the current instant is strictly after a fixed expiration
 * instant, which it also reports as a Date.
 */
package com.almworks.jira.psdpreview;

import java.util.Date;

import org.joda.time.Instant;

public class LicenseManagerImpl implements LicenseManager {

    private static final Instant EXPIRATION_DATE = Instant.parse("2014-08-01T00:00:00Z");

    @Override
    public boolean isLicenseExpired() {
        return Instant.now().isAfter(EXPIRATION_DATE);
    }

    @Override
    public Date expirationDate() {
        return EXPIRATION_DATE.toDate();
    }
}
