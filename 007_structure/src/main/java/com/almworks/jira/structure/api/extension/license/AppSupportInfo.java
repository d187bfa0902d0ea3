package com.almworks.jira.structure.api.extension.license;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Support details for the app; only the license and product key are never null.
 */
public interface AppSupportInfo {
  @NotNull LicenseData getLicense();

  /**
   * Null when the number of users is not known.
   */
  @Nullable Integer getUserCount();

  @Nullable String getProductVersion();

  @NotNull String getProductKey();
}
