/*
 * Serves group suggestions for a picker: authenticated callers get the groups RestSubjectsSearcher
 * finds for the query and limit, wrapped in a RestSearchResult.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v1.data.RestSearchResult;
import com.almworks.jira.structure.util.RestSubjectsSearcher;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Path("/group-picker")
@Produces(APPLICATION_JSON)
@Consumes(APPLICATION_JSON)
public class GroupPickerResource extends AbstractStructurePluginResource {

  private final RestSubjectsSearcher myRestSubjectsSearcher;

  @Inject
  public GroupPickerResource(@NotNull StructurePluginHelper helper,
                             @NotNull RestSubjectsSearcher restSubjectsSearcher) {
    super(helper);
    myRestSubjectsSearcher = restSubjectsSearcher;
  }

  @GET
  public Response findGroups(@QueryParam("query") String query, @QueryParam("maxResults") Integer limit) {
    // Anonymous callers get 403 before any search runs.
    if (!myHelper.isAuthenticated()) return forbidden();
    RestSearchResult result = new RestSearchResult();
    // searchGroups returns an Optional. When it is empty, the reply is a RestSearchResult with
    // nothing added to its groups, not an error.
    myRestSubjectsSearcher.searchGroups(query, limit)
      .ifPresent((matchingGroups) -> result.groups.add(matchingGroups));

    return ok(result);
  }
}
