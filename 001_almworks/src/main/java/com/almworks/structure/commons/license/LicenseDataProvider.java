/*
 * Supplies the current license data; implementations must never return null.
 */
package com.almworks.structure.commons.license;

import com.almworks.jira.structure.api.extension.license.LicenseData;

import org.jetbrains.annotations.NotNull;

public interface LicenseDataProvider {

  @NotNull
  LicenseData getLicenseData();
}
