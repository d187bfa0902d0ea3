/*
 * Group search endpoint for authenticated users. It passes the query text and result limit to
 * RestSubjectsSearcher and wraps any match in a search result.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v1.data.RestSearchResult;
import com.almworks.jira.structure.util.RestSubjectsSearcher;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;

@Path("group-picker")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public class GroupPickerResource extends AbstractStructurePluginResource {
  private final RestSubjectsSearcher myRestSubjectsSearcher;

  public GroupPickerResource(
          @NotNull StructurePluginHelper helper,
          @NotNull RestSubjectsSearcher restSubjectsSearcher
  ) {
    super(helper);
    myRestSubjectsSearcher = restSubjectsSearcher;
  }

  @GET
  public Response findGroups(@QueryParam("query") String query, @QueryParam("maxResults") Integer maxResults) {
    // Anonymous callers get 403 Forbidden before any search runs.
    if (!myHelper.isAuthenticated())
      return forbidden();
    RestSearchResult result = new RestSearchResult();
    // query and maxResults are passed through as given, even if null. When the searcher's Optional
    // is empty, the result is returned with no group added; otherwise the match is added as one
    // element.
    myRestSubjectsSearcher.searchGroups(query, maxResults)
            .ifPresent(matchingGroups ->
                    result.groups.add(matchingGroups)
            );
    return ok(result);
  }
}
