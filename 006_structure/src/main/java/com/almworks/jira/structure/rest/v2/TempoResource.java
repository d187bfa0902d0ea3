/*
 * Read-only JSON endpoints that search Tempo accounts, teams and roles; the class annotations
 * allow anonymous access. Each endpoint splits an optional comma-separated ids parameter and
 * passes it, with the query and limit, to the Tempo integration. It then maps the found items to
 * REST objects and answers with a map of "options" and "total". Accounts take the arguments as
 * (query, limit, ids), while teams and roles take (query, ids, limit).
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v2.data.RestTempoAccount;
import com.almworks.jira.structure.rest.v2.data.RestTempoTeam;
import com.almworks.jira.structure.rest.v2.data.RestTempoTeamRole;
import com.almworks.structure.commons.tempo.TempoAccount;
import com.almworks.structure.commons.tempo.TempoIntegration;
import com.almworks.structure.commons.tempo.TempoSearchResult;
import com.almworks.structure.commons.tempo.TempoTeam;
import com.almworks.structure.commons.tempo.TempoTeamRole;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

@Path("/tempo")
@Produces(MediaType.APPLICATION_JSON)
@AnonymousAllowed
@AnonymousSiteAccess
public class TempoResource extends AbstractStructurePluginResource {
  private final TempoIntegration myTempoIntegration;


  @Inject
  public TempoResource(StructurePluginHelper helper, TempoIntegration tempoIntegration) {
    super(helper);
    myTempoIntegration = tempoIntegration;
  }

  @Path("/accounts")
  @GET
  public Response searchAccounts(
    @QueryParam("query") @Nullable String query,
    @QueryParam("limit") @Nullable Integer limit,
    @QueryParam("ids") @Nullable String ids
  ) {
    // A missing or blank ids parameter becomes an empty array, never null. String.split drops
    // trailing empty parts and trims nothing, so "a,b," gives ["a","b"] and "a, b" gives ["a","
    // b"].
    String[] parsedIds = new String[0];
    if (!StringUtils.isBlank(ids)) {
      parsedIds = Arrays.stream(ids.split(",")).toArray(String[]::new);
    }
    TempoSearchResult<TempoAccount> result = myTempoIntegration.searchAccounts(query, limit, parsedIds);
    // Only accounts need the I18n helper for mapping; teams and roles convert without it.
    I18nHelper i18n = myHelper.getI18n();
    RestTempoAccount[] restAccounts = result.getOptions().stream()
      .map(acc -> RestTempoAccount.fromTempoAccount(acc, i18n))
      .toArray(RestTempoAccount[]::new);
    // The total comes from the search result itself, not from the length of the options array.
    return ok(ImmutableMap.of("options", restAccounts, "total", result.getTotal()));
  }

  @Path("/teams")
  @GET
  public Response searchTeams(
    @QueryParam("query") @Nullable String query,
    @QueryParam("limit") @Nullable Integer limit,
    @QueryParam("ids") @Nullable String ids
  ) {
    String[] parsedIds = new String[0];
    if (!StringUtils.isBlank(ids)) {
      parsedIds = Arrays.stream(ids.split(",")).toArray(String[]::new);
    }
    // Unlike searchAccounts, the ids array comes before the limit here.
    TempoSearchResult<TempoTeam> result = myTempoIntegration.searchTeams(query, parsedIds, limit);
    RestTempoTeam[] restTempoTeams = result.getOptions().stream()
      .map(RestTempoTeam::fromTempoTeam)
      .toArray(RestTempoTeam[]::new);
    return ok(ImmutableMap.of("options", restTempoTeams, "total", result.getTotal()));
  }

  @Path("/roles")
  @GET
  public Response searchRoles(
    @QueryParam("query") @Nullable String query,
    @QueryParam("limit") @Nullable Integer limit,
    @QueryParam("ids") @Nullable String ids
  ) {
    String[] parsedIds = new String[0];
    if (!StringUtils.isBlank(ids)) {
      parsedIds = Arrays.stream(ids.split(",")).toArray(String[]::new);
    }
    // Same argument order as teams: query, ids, limit.
    TempoSearchResult<TempoTeamRole> result = myTempoIntegration.searchRoles(query, parsedIds, limit);
    RestTempoTeamRole[] restTempoTeamRoles = result.getOptions().stream()
      .map(RestTempoTeamRole::fromTempoTeamRole)
      .toArray(RestTempoTeamRole[]::new);
    return ok(ImmutableMap.of("options", restTempoTeamRoles, "total", result.getTotal()));
  }

}
