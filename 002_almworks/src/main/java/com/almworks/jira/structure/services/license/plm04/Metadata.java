/*
 * Lists the license metadata fields, each bound to the fixed string key held in its public key
 * field; thirteen keys share one prefix, while the last two use another.
 */
package com.almworks.jira.structure.services.license.plm04;

public enum Metadata {
    APPLICATION("plmApplication"),
    APP_LICENSED_USERS("plmLicensedUsers"),
    APP_LICENSED_ORGANISATION("plmLicensedOrg"),
    APP_LICENSE_TYPE("plmLicenseType"),
    APP_SERVER_ID("plmServerId"),
    APP_COMMON_NAME("plmCommonName"),
    APP_COUNTRY_CODE("plmCountryCode"),
    APP_EMAIL_ADDRESS("plmEmailAddress"),

    PRODUCT_NAME("plmProductName"),
    GRACE_DAYS("plmGraceDays"),
    EXPIRY_WARN_DAYS("plmExpiryWarnDays"),
    RENEWAL_URL("plmRenewalUrl"),

    PRODUCT_FAMILY("plmFamily"),
    VENDOR_PRODUCT_ID("vndProductId"),
    VENDOR_CUSTOMER_ID("vndCustomerId");

    ;
    public final String key;

    Metadata(String key) {
        this.key = key;
    }
}
