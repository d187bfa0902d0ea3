/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.migration.app;

/** The kinds of data that an app's cloud migration reads. */
public enum AccessScope {
    APP_DATA_PII, APP_DATA_UGC, APP_DATA_SECURITY, APP_DATA_OTHER,
    PRODUCT_DATA_PII, PRODUCT_DATA_UGC, PRODUCT_DATA_SECURITY, PRODUCT_DATA_OTHER,
    MIGRATION_TRACING_IDENTITY, MIGRATION_TRACING_PRODUCT
}
