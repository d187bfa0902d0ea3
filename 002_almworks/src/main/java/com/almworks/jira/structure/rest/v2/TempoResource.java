/*
 * Provides three GET endpoints under /tempo, open to anonymous callers, that search accounts,
 * teams and roles through TempoIntegration. Each one parses an optional comma-separated ids
 * parameter and passes it on together with the query and limit. Each maps the found options to
 * REST beans and answers with JSON of the form {options, total}. Only the account conversion needs
 * the I18n helper.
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
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

@Path("/tempo")
@Produces(MediaType.APPLICATION_JSON)
public class TempoResource extends AbstractStructurePluginResource {
  private final TempoIntegration myTempoIntegration;

  public TempoResource(StructurePluginHelper helper, TempoIntegration tempoIntegration) {
    super(helper);
    myTempoIntegration = tempoIntegration;
  }

  @GET
  @Path("/accounts")
  @AnonymousAllowed
  public Response searchAccounts(@QueryParam("query") @Nullable String query, @QueryParam("limit") @Nullable Integer limit, @QueryParam("ids") @Nullable String ids) {
    // A null or blank ids value leaves an empty array. Otherwise the string is split on commas
    // without trimming. For example, "1, 2" gives "1" and " 2", and "1,2," gives "1" and "2"
    // because String.split drops trailing empty pieces.
    String[] parsedIds = {};
    if (!StringUtils.isBlank(ids)) {
      parsedIds = Arrays.stream(ids.split(",")).toArray(String[]::new);
    }
    // The argument order here is (query, limit, ids). The team and role searches take (query, ids,
    // limit) instead.
    TempoSearchResult<TempoAccount> result = myTempoIntegration.searchAccounts(query, limit, parsedIds);
    I18nHelper i18n = myHelper.getI18n();
    RestTempoAccount[] restAccounts = result.getOptions().stream()
      .map(acc -> RestTempoAccount.fromTempoAccount(acc, i18n))
      .toArray(RestTempoAccount[]::new);

    // total is taken from the search result, not from the length of the options array.
    return ok(ImmutableMap.of("options", restAccounts, "total", result.getTotal()));
  }

  @GET
  @Path("/teams")
  @AnonymousAllowed
  public Response searchTeams(@QueryParam("query") @Nullable String query, @QueryParam("limit") @Nullable Integer limit, @QueryParam("ids") @Nullable String ids) {
    String[] parsedIds = {};
    if (!StringUtils.isBlank(ids)) {
      parsedIds = Arrays.stream(ids.split(",")).toArray(String[]::new);
    }
    // Note the (query, ids, limit) order, which differs from the account search.
    TempoSearchResult<TempoTeam> result = myTempoIntegration.searchTeams(query, parsedIds, limit);
    RestTempoTeam[] restTempoTeams = result.getOptions().stream()
      .map(RestTempoTeam::fromTempoTeam)
      .toArray(RestTempoTeam[]::new);

    return ok(ImmutableMap.of("options", restTempoTeams, "total", result.getTotal()));
  }

  @GET
  @Path("/roles")
  @AnonymousAllowed
  public Response searchRoles(@QueryParam("query") @Nullable String query, @QueryParam("limit") @Nullable Integer limit, @QueryParam("ids") @Nullable String ids) {
    String[] parsedIds = {};
    if (!StringUtils.isBlank(ids)) {
      parsedIds = Arrays.stream(ids.split(",")).toArray(String[]::new);
    }
    // Same order as the team search: ids come before limit.
    TempoSearchResult<TempoTeamRole> result = myTempoIntegration.searchRoles(query, parsedIds, limit);
    RestTempoTeamRole[] restTempoTeamRoles = result.getOptions().stream()
      .map(RestTempoTeamRole::fromTempoTeamRole)
      .toArray(RestTempoTeamRole[]::new);

    return ok(ImmutableMap.of("options", restTempoTeamRoles, "total", result.getTotal()));
  }
}
