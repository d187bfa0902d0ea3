package com.almworks.jira.structure.license;

import com.almworks.jira.structure.api.extension.license.AppSupportInfo;
import com.almworks.jira.structure.api.extension.license.LicenseData;
import com.almworks.jira.structure.statistics.StatisticsService;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.license.StructureLicenseManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The plug-in's licence, version and user count for the app support check ({@code appsupport.AppSupportClient}); the
 * user count is the number of distinct users that the usage statistics have recorded.
 */
public class StructureAppSupportInfo implements AppSupportInfo {
  private final StructureLicenseManager myLicenseManager;
  private final StatisticsService myStatisticsService;

  public StructureAppSupportInfo(StructureLicenseManager licenseManager, StatisticsService statisticsService) {
    myLicenseManager = licenseManager;
    myStatisticsService = statisticsService;
  }

  @NotNull
  @Override
  public LicenseData getLicense() {
    return myLicenseManager.getEffectiveLicense();
  }

  @Nullable
  @Override
  public Integer getUserCount() {
    // Counts from time 0 to now, so every distinct user ever recorded is included, not a recent
    // window.
    return myStatisticsService.getUniqueUserCount(StructureStatisticsManager.USER_COUNT, 0, System.currentTimeMillis());
  }

  @Nullable
  @Override
  public String getProductVersion() {
    return Util.getStructureVersion();
  }

  @NotNull
  @Override
  public String getProductKey() {
    // A fixed key; unlike the version, it is not read at run time.
    return "com.almworks.jira.structure";
  }
}
