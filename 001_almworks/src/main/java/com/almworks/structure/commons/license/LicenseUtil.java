/*
 * Static helpers testing LicenseData for license and maintenance expiry against a given or the
 * current time, plus a checker for plausible expiry timestamps and a date formatter. Overloads
 * without a time argument use System.currentTimeMillis; a null license, or one without the
 * relevant date, counts as neither expired nor expiring.
 */
package com.almworks.structure.commons.license;

import com.almworks.jira.structure.api.extension.license.LicenseData;

import java.text.DateFormat;
import java.util.Locale;

public class LicenseUtil {
  public static final long DAY = 3600L * 24 * 1000;
  public static final long DEFAULT_SOON = 7 * DAY;
  public static final long THIRTY_DAYS = 30L * 24 * 3600 * 1000;
  /**
   * Equals 60 * 24 * 3600 * 1000 ms.
   */
  public static final long SIXTY_DAYS = 5184000000L;
  private static final long TWENTY_YEARS = 20L * 365 * 24 * 3600 * 1000;

  public static boolean isExpired(LicenseData ld) {
    return isExpired(ld, System.currentTimeMillis());
  }

  public static boolean isExpiringSoon(LicenseData ld) {
    return isExpiringSoon(ld, System.currentTimeMillis(), DEFAULT_SOON);
  }

  public static boolean isExpiringSoon(LicenseData ld, long now) {
    return isExpiringSoon(ld, now, DEFAULT_SOON);
  }

  public static boolean isMaintenanceExpired(LicenseData ld) {
    return isMaintenanceExpired(ld, System.currentTimeMillis());
  }

  public static boolean isMaintenanceExpiringSoon(LicenseData ld) {
    return isMaintenanceExpiringSoon(ld, System.currentTimeMillis());
  }

  public static boolean isMaintenanceExpiringSoon(LicenseData ld, long now) {
    return isMaintenanceExpiringSoon(ld, now, THIRTY_DAYS);
  }

  public static boolean isExpired(LicenseData ld, long now) {
    // Strict comparison: a license expiring exactly at now is not yet expired.
    return ld != null && ld.hasExpiration() && ld.getExpirationTimestamp() < now;
  }

  public static boolean isExpiringSoon(LicenseData ld, long now, long soon) {
    // Only the upper bound is checked, so already expired licenses also count as expiring soon;
    // e.g. expiry at now + 3 days with soon = 7 days gives true.
    return ld != null && ld.hasExpiration()
      && ld.getExpirationTimestamp() < now + soon;
  }

  public static boolean isMaintenanceExpired(LicenseData ld, long now) {
    return ld != null && ld.hasMaintenanceExpiration() && ld.getMaintenanceExpirationDate() < now;
  }

  public static boolean isMaintenanceExpiringSoon(LicenseData ld, long now, long soon) {
    return ld != null && ld.hasMaintenanceExpiration() && ld.getMaintenanceExpirationDate() < now + soon;
  }

  public static boolean isValidExpiration(long t) {
    return isValidExpiration(t, System.currentTimeMillis());
  }

  public static boolean isValidExpiration(long t, long now) {
    // t must be more than one day past the epoch and less than twenty years (365-day years) after
    // now; past dates pass the second test.
    return t > DAY && t - now < TWENTY_YEARS;
  }

  public static String formatDate(long date, Locale locale) {
    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
    String r = dateFormat.format(date);
    String now = dateFormat.format(System.currentTimeMillis());
    // When the date falls on today in this locale, a short time is added so same-day moments can
    // be told apart.
    if (r.equals(now)) {
      dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale);
      r = dateFormat.format(date);
    }
    return r;
  }
}
