/*
 * Servlet filter hook that runs before the request and adds the statistics-offer web resource to
 * the page for system administrators whom the statistics manager says should see the offer; every
 * other request passes through unchanged.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.statistics.StructureStatisticsManager;
import com.atlassian.crowd.embedded.api.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EnableStatisticsOfferDecorator extends AbstractStructureServletFilter {
  private final StructurePluginHelper myHelper;
  private final StructureStatisticsManager myStatisticsManager;

  public EnableStatisticsOfferDecorator(StructurePluginHelper helper, StructureStatisticsManager statisticsManager) {
    myHelper = helper;
    myStatisticsManager = statisticsManager;
  }

  protected void doBefore(HttpServletRequest request, HttpServletResponse response) {
    User user = myHelper.getUser();
    // global permission id 44: system administrator
    if (!myHelper.getPermissionManager().hasPermission(44, user))
      return;
    // The permission check comes first, so shouldShowOffer is only asked about administrators.
    if (!myStatisticsManager.shouldShowOffer(user))
      return;
    
    // Requiring the resource here, before the page is rendered, is what adds the offer's web
    // resource to the page.
    myHelper.requireResource("com.almworks.jira.structure:stats-offer");
  }
}
