/*
 * Runs issue searches for the structure UI. The resolved endpoint lists which issues of a
 * structure's current forest match the resolved query. The main query endpoint runs one search
 * task against a structure at an optional version and returns the matching structure issues as an
 * encoded sorted ID array. It can also return issues outside the structure, and a view whose
 * columns follow the user's issue navigator layout for the search it used.
 */
package com.almworks.jira.structure.rest;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.rest.data.RestQueryResult;
import com.almworks.jira.structure.rest.data.RestView;
import com.almworks.jira.structure.rest.data.RestViewSpecification;
import com.almworks.jira.structure.rest.data.TransferFormat;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.StructureSearchService;
import com.almworks.jira.structure.services.license.StructureLicenseManager;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayout;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutManager;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutStorageException;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/issues")
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@AnonymousAllowed
public class QueryResource extends AbstractResource {
  private static final Logger logger = LoggerFactory.getLogger(QueryResource.class);

  // Fixed negative ID set on every view built from the navigator column layout.
  public static final long ISSUE_NAVIGATOR_VIEW_ID = -10;

  private final StructureSearchService mySearchService;
  private final ColumnLayoutManager myColumnLayoutManager;

  public QueryResource(IssueManager issueManager, JiraAuthenticationContext authenticationContext,
    PermissionManager permissionManager, StructurePluginHelper helper, StructureManager structureManager,
    StructureSearchService searchService, StructureLicenseManager licenseManager, ColumnLayoutManager columnLayoutManager)
  {
    super(issueManager, authenticationContext, permissionManager, helper, structureManager, licenseManager);
    mySearchService = searchService;
    myColumnLayoutManager = columnLayoutManager;
  }

  @GET
  @Path("/resolved")
  public Response queryUnresolved(@QueryParam("structure") Long structure) throws StructureException {
    try {
      if (structure == null)
        return badRequest("no structure specified");

      User user = myHelper.getUser();
      // A missing structure and an inaccessible one both get 403, so callers cannot tell them
      // apart.
      if (!myStructureManager.isAccessible(structure, user, PermissionLevel.VIEW, false))
        return forbidden("no access to structure " + structure + " or the structure does not exist");

      Forest forest = myStructureManager.getForest(structure, user, false);

      LongArray resolvedIssues = new LongArray();
      // Matches go into resolvedIssues, which is then sorted and deduplicated because the encoding
      // takes a sorted ID list.
      myHelper.matchIssues(forest.getIssues(), user, myHelper.getResolvedQuery(), true, false, resolvedIssues);

      RestQueryResult result = new RestQueryResult();
      resolvedIssues.sortUnique();
      result.issues = TransferFormat.encodeSortedIdsArray(resolvedIssues);
      return ok(result);
    } catch (SearchException e) {
      return serverError("cannot run search: " + e.getLocalizedMessage());
    }
  }

  @GET
  @Produces({MediaType.APPLICATION_JSON})
  public RestQueryResult query(
    @QueryParam("search") String searchType,
    @QueryParam("q") String query,
    @QueryParam("structure") Long structure,
    @QueryParam("version") Integer version,
    @QueryParam ("unstructured") String unstructured,
    @QueryParam("scope") String scopeJQL,
    @QueryParam("withView") boolean withView)
  {
    // unstructured sets how many issues outside the structure to return. 'all' (any case) means no
    // limit, and 'maxN' means N but at least 1. Anything else, or a bad number, leaves 0 and none
    // are returned; for example, 'max50' gives 50, 'max0' gives 1, and 'maxabc' gives 0 with a
    // warning.
    int maxOutsiders = 0;
    if ("all".equalsIgnoreCase(unstructured))
      maxOutsiders = Integer.MAX_VALUE;
    else if (unstructured != null && unstructured.startsWith("max")) {
      try {
        maxOutsiders = Math.max(1, Integer.parseInt(unstructured.substring(3)));
      } catch (NumberFormatException e) {
        logger.warn("invalid parameter unstructured [" + unstructured +"]");
      }
    }

    StructureSearchService.SearchTask process = mySearchService.createTask();
    process.setTargetStructure(structure);
    process.setTargetVersion(version);
    process.setMaximumUntargetedRetrieved(maxOutsiders);
    // An empty scope counts as absent, so no JQL restriction is added.
    if (scopeJQL != null && scopeJQL.length() > 0)
      process.addJql(scopeJQL);
    process.addUserSearch(searchType, Util.nn(query));

    // Every result getter below reads the task's state after this call, so the search must run
    // before them.
    process.search();

    RestQueryResult r = new RestQueryResult();
    r.issues = buildStructureIssuesResult(process);
    if (maxOutsiders > 0)
      r.unstructured = buildOutsiderResult(process);
    // unstructuredCount is set even when maxOutsiders is 0 and no outside issues are listed.
    r.unstructuredCount = process.getTotalNonTargetIssues();
    r.scope = scopeJQL;
    r.errors = process.getErrors();
    // The view follows the first search request the task used; when that is null, the user's
    // default navigator layout is used.
    if (withView)
      r.view = buildSearchResultView(myHelper.getUser(), process.getFirstUsedSearchRequest());
    return r;
  }

  private RestView buildSearchResultView(User user, SearchRequest searchRequest) {
    ViewSpecification spec = createViewSpecification(user, searchRequest);
    if (spec == null)
      return null;

    // With no search request there is no filter name, so the generic view name and description are
    // used; otherwise the filter's trimmed name fills the filter versions.
    String filterName = searchRequest == null ? null : Util.nn(searchRequest.getName()).trim();
    I18nHelper i18n = myHelper.getI18nHelper();

    RestView r = new RestView();
    r.id = ISSUE_NAVIGATOR_VIEW_ID;
    r.name = filterName == null ? i18n.getText("s.search.view.name") : i18n.getText("s.search.view.filter.name", filterName);
    r.description = filterName == null
      ? i18n.getText("s.search.view.description")
      : i18n.getText("s.search.view.filter.description", filterName);
    r.spec = RestViewSpecification.fromBean(spec);
    return r;
  }

  // Maps each navigator column to a view column. Summary becomes the main column, both progress
  // fields become a progress column, each of the three aggregate time fields becomes a time
  // aggregate over its plain field, and any other field id becomes a plain field column; null
  // items, fields or ids are skipped.
  private ViewSpecification createViewSpecification(User user, SearchRequest searchRequest) {
    try {
      ColumnLayout columnLayout = searchRequest == null
        ? myColumnLayoutManager.getColumnLayout(user)
        : myColumnLayoutManager.getColumnLayout(user, searchRequest);
      // Returns null, and so no view is sent, when there is no layout, there are no columns, or
      // the layout cannot be read.
      if (columnLayout == null)
        return null;
      List<ColumnLayoutItem> items = columnLayout.getColumnLayoutItems();
      if (items == null || items.isEmpty())
        return null;

      ViewSpecification.Builder builder = new ViewSpecification.Builder();
      for (ColumnLayoutItem item : items) {
        if (item == null)
          continue;
        NavigableField field = item.getNavigableField();
        if (field == null)
          continue;
        String id = field.getId();
        if (id == null)
          continue;
        // Field ids are compared ignoring case; for example, 'AggregateTimeSpent' becomes a time
        // aggregate over 'timespent'.
        if ("summary".equalsIgnoreCase(id))
          builder.addMainColumn();
        else if ("progress".equalsIgnoreCase(id) || "aggregateprogress".equalsIgnoreCase(id))
          builder.addProgressColumn();
        else if ("aggregatetimeoriginalestimate".equalsIgnoreCase(id))
          builder.addTimeAggregateColumn("timeoriginalestimate");
        else if ("aggregatetimeestimate".equalsIgnoreCase(id))
          builder.addTimeAggregateColumn("timeestimate");
        else if ("aggregatetimespent".equalsIgnoreCase(id))
          builder.addTimeAggregateColumn("timespent");
        else
          builder.addFieldColumn(id);
      }
      return builder.build();
    } catch (ColumnLayoutStorageException e) {
      logger.warn("cannot retrieve column layout", e);
      return null;
    }
  }

  private String buildOutsiderResult(StructureSearchService.SearchTask process) {
    // Outside issues use the formula encoding rather than the sorted ID array used for structure
    // issues.
    return TransferFormat.toFormula(process.getNonTargetIssuesFound());
  }

  private String buildStructureIssuesResult(StructureSearchService.SearchTask process) {
    return TransferFormat.encodeSortedIdsArray(process.getTargetIssuesFoundSorted());
  }
}
