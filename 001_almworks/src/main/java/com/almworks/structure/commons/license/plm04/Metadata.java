package com.almworks.structure.commons.license.plm04;

/**
 * Each constant maps to the string key under which its value is stored in license metadata; the
 * key, not the constant name, is what gets looked up.
 */
public enum Metadata {
  /**
   * <p>
   *   Application details used to validate application's licenses<br />
   * </p>
   */
  APPLICATION("plmApplication"),
  /**
   * <p>
   *   Number of seats the application is licensed for<br />
   * </p>
   */
  APP_LICENSED_USERS("plmLicensedUsers"),
  /**
   * <p>
   *   Application licensee information<br />
   * </p>
   */
  APP_LICENSED_ORGANISATION("plmLicensedOrg"),
  /**
   * <p>
   *   Type of application license<br />
   * </p>
   */
  APP_LICENSE_TYPE("plmLicenseType"),
  /**
   * <p>
   *   Some arbitrary identifier assigned by licensing codes<br />
   * </p>
   */
  APP_SERVER_ID("plmServerId"),
  /**
   * <p>
   *   Name of email recipients of the fact that application has been installed. May be either user names or email addresses or email aliases<br />
   * </p>
   */
  APP_COMMON_NAME("plmCommonName"),
  /**
   * <p>
   *   Application's country info<br /> Format is ISO 3166-1 alpha-2, e.g.: US, CH
   * </p>
   */
  APP_COUNTRY_CODE("plmCountryCode"),
  /**
   * <p>
   *   Email address used to send evaluation/renewal/purchase notices to when an application is used in evaluation/disabled license mode.<br />
   * </p>
   */
  APP_EMAIL_ADDRESS("plmEmailAddress"),
  /**
   * <p>
   *   Human-readable product name used for visuals only<br />
   * </p>
   */
  PRODUCT_NAME("plmProductName"),
  /**
   * <p>
   *   Number of days after expiry during which a license operates in grace mode<br />
   * </p>
   */
  GRACE_DAYS("plmGraceDays"),
  /**
   * <p>
   *   Number of days before expiry during which an application displays expiry warnings to possible application users<br />
   * </p>
   */
  EXPIRY_WARN_DAYS("plmExpiryWarnDays"),
  /**
   * <p>
   *   URL used to redirect a user for renewal of expiring license<br />
   * </p>
   */
  RENEWAL_URL("plmRenewalUrl"),
  /**
   * <p>
   *   Name of all application license families, separated by space<br />
   * </p>
   */
  PRODUCT_FAMILY("plmFamily"),
  /**
   * <p>
   *   Vendor product id<br />
   * </p>
   */
  VENDOR_PRODUCT_ID("vndProductId"),
  /**
   * <p>
   *   Vendor customer id<br />
   * </p>
   */
  VENDOR_CUSTOMER_ID("vndCustomerId"),
  /**
   * <p>
   *   Whether the license is for a data center host: "true" or "false"; absent in older licenses<br />
   * </p>
   */
  DATA_CENTER("plmDataCenter");

  /**
   * Lookup key for this entry; "plm" keys are application-level values, "vnd" keys carry vendor
   * product and customer ids.
   */
  public final String key;

  /**
   * Keys must stay unique and unchanged, since license data already issued refers to them by this
   * exact text.
   */
  private Metadata(String key) {
    this.key = key;
  }
}
