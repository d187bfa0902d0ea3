package com.almworks.jira.structure.api.extension.license;

import org.jetbrains.annotations.Nullable;

/**
 * Looks up whether a product's license is blocked.
 */
public interface AppSupportStoreReader {
  /**
   * Checks whether the license is blocked for a product key, which may be null.
   */
  boolean isLicenseBlocked(@Nullable String productKey);
}
