package com.almworks.jira.structure.statistics;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.util.servlet.AbstractStructureServletFilter;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet filter pulls web resources offering to enable statistics collection.
 * The offer is only requested for system administrators, and only when the statistics manager
 * says it should be shown to the user.
 */
public class EnableStatisticsOfferDecorator extends AbstractStructureServletFilter {

  private final StructurePluginHelper myHelper;
  private final StructureStatisticsManager myStatisticsManager;

  public EnableStatisticsOfferDecorator(StructurePluginHelper helper, StructureStatisticsManager statisticsManager) {
    myHelper = helper;
    myStatisticsManager = statisticsManager;
  }

  @Override
  protected void doBefore(HttpServletRequest request, HttpServletResponse response) {
    ApplicationUser user = StructureAuth.getUser();
    // The cheaper permission check runs first, so the statistics manager is asked only about
    // system administrators.
    if (!myHelper.getGlobalPermissionManager().hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, user)) {
      return;
    }
    if (!myStatisticsManager.shouldShowOffer(user)) {
      return;
    }
    // Only marks the resource as needed; the request continues unchanged either way.
    myHelper.requireResource("com.almworks.jira.structure:stats-offer");
  }
}
