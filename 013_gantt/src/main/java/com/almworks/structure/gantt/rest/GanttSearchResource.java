/*
 * Serves a paged JSON search over the items of a forest. The forest spec arrives as a JSON string
 * in a query parameter and is parsed into a ForestSpec. The search service is then called in
 * blocking form with an offset derived from the page number and a fixed limit. A missing query, or
 * any failure while parsing or searching, yields the same noContent() response.
 */
package com.almworks.structure.gantt.rest;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.rest.RestForestSpec;
import com.almworks.structure.commons.rest.AbstractResource;
import com.almworks.structure.gantt.exception.GanttException;
import com.almworks.structure.gantt.rest.data.RestSearchResult;
import com.almworks.structure.gantt.services.GanttSearchService;
import com.almworks.structure.gantt.services.SearchItem;
import com.almworks.structure.gantt.util.CoroutineUtilKt;
import com.almworks.structure.gantt.util.JsonUtil;
import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.Collection;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/search")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@AnonymousAllowed
@AnonymousSiteAccess
public class GanttSearchResource extends AbstractResource {
  /**
   * Used both as the search limit and as the step for the offset, and echoed back in every result.
   */
  private static final int SEARCH_PAGE_SIZE = 100;
  private final GanttSearchService mySearchService;

  @Inject
  public GanttSearchResource(StructurePluginHelper pluginHelper, GanttSearchService searchService) {
    super(pluginHelper);
    mySearchService = searchService;
  }

  @SuppressWarnings("Duplicates")
  @GET
  public Response search(
    @QueryParam("forestSpec") String forestSpecStr,
    @QueryParam("q") String query,
    @QueryParam("page") int page)
  {
    // Without a query nothing is searched, so forestSpec and page are not even parsed.
    if (query == null) {
      return noContent();
    }
    try {
      ForestSpec forestSpec = ForestSpec.fromRest(JsonUtil.fromJson(forestSpecStr, RestForestSpec.class));

      // The offset is (page - 1) * 100, so page 1 starts at 0 and page 3 starts at 200.
      Collection<SearchItem> items =
        CoroutineUtilKt.searchBlocking(mySearchService, forestSpec, query, (page - 1) * SEARCH_PAGE_SIZE, SEARCH_PAGE_SIZE);

      return Response.ok(RestSearchResult.of(SEARCH_PAGE_SIZE, items)).build();
    } catch (GanttException | RuntimeException e) {
      logger.warn("Search exception", e);
      return noContent();
    }
  }
}
