/*
 * Implements the license check as never expired, while still reporting a fixed expiration instant
 * converted from Joda-Time to a java.util.Date.
 */
package com.almworks.jira.psdpreview;

import java.util.Date;

import org.joda.time.Instant;

public class FreeLicenseManagerImpl implements LicenseManager {
    /**
     * Reported expiration date only; the free version never expires.
     */
    private static final Instant EXPIRATION_DATE = Instant.parse("2020-08-01T00:00:00Z");

    @Override
    public boolean isLicenseExpired() {
        return false;
    }

    @Override
    public Date expirationDate() {
        return EXPIRATION_DATE.toDate();
    }
}
