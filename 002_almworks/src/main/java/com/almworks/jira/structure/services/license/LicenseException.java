/*
 * Checked exception that carries one numeric code naming why a license was rejected; the constants
 * are those codes, and getErrorCode returns whatever code the constructor was given.
 */
package com.almworks.jira.structure.services.license;

public class LicenseException extends Exception {
  /**
   * The first three codes are int and the rest long; the constructors take long, so either kind
   * widens without a cast.
   */
  public static final int NO_LICENSE = 1000;
  public static final int LICENSE_CERTIFICATE_ERROR = 1001;
  public static final int VENDOR_CERTIFICATE_ERROR = 1003;
  public static final long NOT_SIGNED = 1004; // missing license signature; may be missing product id
  public static final long NO_METADATA = 1005; // missing fields or fields of incorrect types
  public static final long INVALID_DATE = 1006; // missing or incorrect license expiration date
  public static final long INVALID_NUMBER = 1007;
  public static final long BAD_PRODUCT_ID = 1008; // JIRA vs non-JIRA
  public static final long EXPIRED = 1009;
  public static final long NO_RELEASE_DATE = 1010;
  public static final long UNSUPPORTED_VERSION = 1011;
  public static final long UNSUPPORTED_SERVER = 1012;
  public static final long JIRA_LICENSE_MISMATCH_USERS = 1013;
  public static final long INVALID_PRODUCT = 1014;
  public static final long FREE_LICENSE_EXPECTED = 1015;
  public static final long BAD_CUSTOMER_ID = 1016;

  private final long myErrorCode;

  /**
   * No cause is attached here; use the two-argument form to keep the underlying failure.
   */
  public LicenseException(long errorCode) {
    myErrorCode = errorCode;
  }

  public LicenseException(long errorCode, Throwable cause) {
    super(cause);
    myErrorCode = errorCode;
  }

  public long getErrorCode() {
    return myErrorCode;
  }
}
