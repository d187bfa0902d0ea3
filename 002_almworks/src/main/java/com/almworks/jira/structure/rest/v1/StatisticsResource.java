/*
 * Accepts client-side usage counters over REST and forwards them to StructureStatisticsManager,
 * and also offers two admin actions on statistics sending. record turns each posted counter into a
 * total-count statistic and adds a unique-user statistic for the caller. It also marks the caller
 * as an active user when any posted key is in ACTIVE_USER_STATS. The class allows anonymous
 * access, but record drops any request that has no user.
 */
package com.almworks.jira.structure.rest.v1;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.rest.data.RestStatistics;
import com.almworks.jira.structure.statistics.Statistic;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.structure.commons.rest.AdminRequired;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.collections.MapUtils;

@Path("/statistics")
@Consumes(MediaType.APPLICATION_JSON)
@AnonymousAllowed
public class StatisticsResource extends AbstractStructurePluginResource {
  /**
   * Null counts become 0, e.g. the entry ("expandAll", null) yields a total of 0.0 and
   * ("expandAll", 3) yields 3.0.
   */
  private static final Maps.EntryTransformer<String, Integer, Statistic> TOTAL_STATISTIC = new Maps.EntryTransformer<String, Integer, Statistic>() {
    @Override
    public Statistic transformEntry(String key, Integer value) {
      return Statistic.totalCount(key, StructureUtil.nnv(value, 0).doubleValue());
    }
  };
  /**
   * Keys that count as interaction with a structure view; posting any one of them marks the user
   * as active.
   */
  private static final Set<String> ACTIVE_USER_STATS = ImmutableSet.of(
    "forestSpec.change", "forestSpec.transform", "layout.switch", "search.toggle",
    "expandClick", "expandOrMoveToNext", "expandNextLevel", "expandAll", "expandLevel",
    "collapseClick", "collapseOrMoveToParent", "collapseNextLevel", "collapseAll",
    "view.addColumn", "view.changeColumn", "view.removeColumn", "view.moveColumn", "view.switch",
    "jira.showActions", "jira.actions.dropdown.click");


  private final StructureStatisticsManager myStatisticsManager;

  public StatisticsResource(StructurePluginHelper helper, StructureStatisticsManager statisticsManager) {
    super(helper);
    myStatisticsManager = statisticsManager;
  }

  @POST
  @Path("/record")
  public Response record(RestStatistics statistics) {
    ApplicationUser user = StructureAuth.getUser();
    // Anonymous callers, empty stats and a missing timestamp all get 204 with nothing recorded, so
    // the client never sees an error for them.
    if (user == null || MapUtils.isEmpty(statistics.stats) || statistics.timestamp == null) return noContent();
    ImmutableMap.Builder<String, Statistic> builder = ImmutableMap.<String, Statistic>builder()
      .putAll(Maps.transformEntries(statistics.stats, TOTAL_STATISTIC))
      .put("userCount", Statistic.uniqueUserCount("userCount", user));
    // For example, stats {expandAll: 2, foo: 1} intersect on expandAll, so activeUser is added,
    // while {foo: 1} alone records only foo and userCount.
    if (!Sets.intersection(ACTIVE_USER_STATS, statistics.stats.keySet()).isEmpty()) {
      builder.put("activeUser", Statistic.uniqueUserCount("activeUser", user));
    }
    // Recorded synchronously under the timestamp sent by the client.
    myStatisticsManager.recordSync(statistics.timestamp, builder.build());
    return noContent();
  }

  @AdminRequired
  @POST
  @Path("/enableSending")
  public Response enableSending() {
    myStatisticsManager.setSendingEnabled(true);
    return noContent();
  }

  @AdminRequired
  @POST
  @Path("/dismissOffer")
  public Response dismissOffer() {
    // The dismissal is stored for the calling admin user.
    myStatisticsManager.dismissOffer(StructureAuth.getUser());
    return noContent();
  }

}
