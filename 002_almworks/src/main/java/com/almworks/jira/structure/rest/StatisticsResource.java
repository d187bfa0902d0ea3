/*
 * REST endpoints for usage statistics. record turns counters reported by the client into
 * total-count statistics, adds a unique-user count, and stores them under the given timestamp. Two
 * admin-only endpoints turn sending on and dismiss the offer for the current user. Every endpoint
 * replies through noContent, including when nothing is recorded.
 */
package com.almworks.jira.structure.rest;

import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.rest.data.RestStatistics;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.license.StructureLicenseManager;
import com.almworks.jira.structure.services.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path ("/statistics")
@Consumes (MediaType.APPLICATION_JSON)
@AnonymousAllowed
public class StatisticsResource extends AbstractResource {
  private final StructureStatisticsManager myStatisticsManager;


  public StatisticsResource(IssueManager issueManager, JiraAuthenticationContext authenticationContext,
    PermissionManager permissionManager, StructurePluginHelper helper, StructureManager structureManager,
    StructureLicenseManager licenseManager, StructureStatisticsManager statisticsManager)
  {
    super(issueManager, authenticationContext, permissionManager, helper, structureManager, licenseManager);
    myStatisticsManager = statisticsManager;
  }

  @POST
  @Path ("/record")
  public Response record(RestStatistics statistics) {
    User user = myHelper.getUser();
    Map<String, Integer> stats = statistics.stats;
    // Anonymous callers, missing or empty stats and a missing timestamp are ignored rather than
    // rejected, because the class allows anonymous access.
    if (user == null || stats == null || stats.isEmpty() || statistics.timestamp == null)
      return noContent();

    Map<String, StructureStatisticsManager.Statistic> storeableStats = Maps.newHashMap();
    for (Map.Entry<String, Integer> e : stats.entrySet()) {
      // A null counter counts as 0.0, and other values are widened to double, so 3 becomes 3.0.
      Double value = ((Number) Util.nnv(e.getValue(), 0.0)).doubleValue();
      storeableStats.put(e.getKey(), StructureStatisticsManager.Statistic.totalCount(e.getKey(), value));
    }
    // This is added after the loop, so a client-sent "userCount" key is replaced by the user-based
    // statistic.
    storeableStats.put("userCount", StructureStatisticsManager.Statistic.uniqueUserCount("userCount", user));

    myStatisticsManager.recordSync(statistics.timestamp, storeableStats);
    return noContent();
  }

  @AdminRequired
  @POST
  @Path ("/enableSending")
  public Response enableSending() {
    myStatisticsManager.setSendingEnabled(true);
    return noContent();
  }

  @AdminRequired
  @POST
  @Path ("/dismissOffer")
  public Response dismissOffer() {
    // The dismissal is tied to the current user from the helper.
    myStatisticsManager.dismissOffer(myHelper.getUser());
    return noContent();
  }
}
