/*
 * Backs an admin-only setup page. action() runs the admin check and returns SUCCESS. The rest of
 * the class is read-only getters for the page, covering project enablement, license state,
 * statistics sending and a link to license management. Each getter queries the helper's
 * configuration, the license manager or the statistics manager at the moment it is called, and the
 * action stores none of these results.
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.jira.structure.api.StructureConfiguration;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.license.StructureLicenseManager;
import com.almworks.jira.structure.services.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.util.Util;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;

import webwork.action.ResultException;

public class StructureGetStarted extends StructureAdminActionSupport {
  private final ThirdPartyPluginLicenseStorageManager myPluginLicenseManager;
  private final StructureStatisticsManager myStatisticsManager;

  public StructureGetStarted(StructureLicenseManager licenseManager, StructurePluginHelper helper, ThirdPartyPluginLicenseStorageManager pluginLicenseManager, StructureStatisticsManager statisticsManager) {
    super(licenseManager, helper);
    myPluginLicenseManager = pluginLicenseManager;
    myStatisticsManager = statisticsManager;
  }

  @Override
  protected String action() throws ResultException {
    checkAdmin();
    return SUCCESS;
  }

  public boolean isAnyProjectEnabled() {
    StructureConfiguration cfg = myHelper.getConfiguration();
    // Returns true when the feature is on for all projects or when at least one project is picked;
    // it is false only when all-projects is off and the picked list is empty.
    return cfg.isEnabledForAllProjects() || !cfg.getPickedProjects().isEmpty();
  }

  public int getEnabledProjectsCount() {
    return myHelper.getConfiguration().getCurrentlyEnabledProjects().size();
  }

  public String getPluginManagerLicenseUrl() {
    try {
      return myPluginLicenseManager.getPluginManagementUri().toString();
    } catch (ThreadDeath t) {
      throw t;
    } catch (Throwable ignored) {
    }
    return Util.getBaseUrl() + "/plugins/servlet/upm";
  }

  public boolean isMarketplaceLicense() {
    // isLicenseInstalled is checked first, so getEffectiveLicense is only called when a license is
    // installed.
    return myLicenseManager.isLicenseInstalled() && myLicenseManager.getEffectiveLicense().isMarketplaceLicense();
  }

  public boolean isLicenseInstalled() {
    return myLicenseManager.isLicenseInstalled();
  }

  public boolean isStatisticsSendingEnabled() {
    return myStatisticsManager.isSendingEnabled();
  }
}
