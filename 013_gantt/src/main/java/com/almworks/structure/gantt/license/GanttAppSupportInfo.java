package com.almworks.structure.gantt.license;

import com.almworks.jira.structure.api.extension.license.AppSupportInfo;
import com.almworks.jira.structure.api.extension.license.LicenseData;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.almworks.structure.gantt.GanttUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The add-on's licence and version, for the main plug-in's app support (the extension's {@code getAppSupportInfo}).
 */
public class GanttAppSupportInfo implements AppSupportInfo {
  private final StructureLicenseManager myLicenseManager;

  public GanttAppSupportInfo(StructureLicenseManager licenseManager) {
    myLicenseManager = licenseManager;
  }

  @NotNull
  @Override
  public LicenseData getLicense() {
    // The shared licence manager's effective licence, not a licence of the add-on's own.
    return myLicenseManager.getEffectiveLicense();
  }

  @Nullable
  @Override
  public Integer getUserCount() {
    // null: the add-on reports no user count of its own.
    return null;
  }

  @Nullable
  @Override
  public String getProductVersion() {
    return GanttUtils.getGanttVersion();
  }

  @NotNull
  @Override
  public String getProductKey() {
    return GanttUtils.PLUGIN_KEY;
  }
}
