/*
 * Backs an admin-only GET page that reports the current setup state: whether a license is
 * installed and of which kind, whether Structure is enabled for any projects and for how many, and
 * whether statistics sending is on. action() only runs the admin check and succeeds. The page then
 * reads its values through the getters, which query the configuration, the license manager and the
 * statistics manager afresh on each call.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;

import webwork.action.ResultException;

@SupportedMethods(RequestMethod.GET)
@SuppressWarnings("UnusedDeclaration")
public class StructureSetupGuide extends StructureAdminActionSupport {
  private final StructureStatisticsManager myStatisticsManager;

  public StructureSetupGuide(StructureLicenseManager licenseManager, StructurePluginHelper helper,
    StructureStatisticsManager statisticsManager)
  {
    super(licenseManager, helper);
    myStatisticsManager = statisticsManager;
  }

  @Override
  protected String action() throws ResultException {
    checkAdmin();

    return SUCCESS;
  }

  public String getMarketplaceUrl() {
    return "https://marketplace.atlassian.com/plugins/com.almworks.jira.structure";
  }

  public boolean isAnyProjectEnabled() {
    // Reads the configuration flags directly, so with the all-projects flag off and an empty
    // picked list the result is false.
    StructureConfiguration cfg = myHelper.getConfiguration();
    return cfg.isEnabledForAllProjects() || !cfg.getPickedProjects().isEmpty();
  }

  public int getEnabledProjectsCount() {
    return myHelper.getConfiguration().getCurrentlyEnabledProjects().size();
  }

  public String getPluginManagerLicenseUrl() {
    // Builds the plugin manager address from the instance base URL, using the plugin key as the
    // fragment after manage/.
    return getBaseUrl() + "/plugins/servlet/upm#manage/" + "com.almworks.jira.structure";
  }

  public String getBaseUrl() {
    return StructureUtil.getBaseUrl();
  }

  public boolean isMarketplaceLicense() {
    // Installation is tested first, so the effective license is consulted only when one exists.
    return myLicenseManager.isLicenseInstalled() && myLicenseManager.getEffectiveLicense().isMarketplaceLicense();
  }

  public boolean isLicenseInstalled() {
    return myLicenseManager.isLicenseInstalled();
  }

  public boolean isStatisticsSendingEnabled() {
    return myStatisticsManager.isSendingEnabled();
  }
}
