/*
 * Holds a user search (a type plus a query) and an optional JQL scope, built either from a JSON
 * body or from URL query parameters. These values are used to filter a list of issues through
 * StructureSearchService. The constructor turns empty strings into null, so isEmpty and the filter
 * only need null checks.
 */
package com.almworks.jira.structure.rest;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.services.StructureSearchService;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

import org.jetbrains.annotations.Nullable;

public class SearchUpdateParameters {
  private final String mySearchType;
  private final String mySearchQuery;
  private final String mySearchScopeJQL;

  private SearchUpdateParameters(String searchType, String searchQuery, String searchScopeJQL) {
    // Type and query are kept or dropped together: if either is null or empty, both become null,
    // so type "text" with q "" leaves no user search.
    if (searchType == null || searchType.length() == 0 || searchQuery == null || searchQuery.length() == 0) {
      searchType = null;
      searchQuery = null;
    }
    if (searchScopeJQL != null && searchScopeJQL.length() == 0)
      searchScopeJQL = null;
    mySearchType = searchType;
    mySearchQuery = searchQuery;
    mySearchScopeJQL = searchScopeJQL;
  }

  public boolean isEmpty() {
    // The object is empty only when there is neither a user search nor a scope; a scope on its own
    // still counts.
    return mySearchType == null && mySearchScopeJQL == null;
  }

  public static SearchUpdateParameters fromJSON(JSONObject object) throws JSONException {
    // "type" and "q" are required, because getString throws JSONException when a key is absent,
    // while "scope" is read only if present.
    String searchType = object.getString("type");
    String searchQuery = object.getString("q");
    String scopeJQL = null;
    if (object.has("scope"))
      scopeJQL = object.getString("scope");
    return new SearchUpdateParameters(searchType, searchQuery, scopeJQL);
  }

  public static SearchUpdateParameters fromQueryParams(String searchType, String searchQuery, String scopeJQL) {
    // Only the query and the scope are URL-decoded; the type is passed through as given.
    return new SearchUpdateParameters(searchType, Util.decodeURL(searchQuery), Util.decodeURL(scopeJQL));
  }

  @Nullable
  public LongList getFilteredIssuesSorted(LongList issues, StructureSearchService service) {
    StructureSearchService.SearchTask task = service.createTask();
    task.setTargetIssues(issues);
    if (mySearchScopeJQL != null && mySearchScopeJQL.length() > 0)
      task.addJql(mySearchScopeJQL);
    task.addUserSearch(mySearchType, mySearchQuery);
    task.disableSjqlSearch();
    task.search();
    // Any search error yields null rather than a partial result, so callers must handle null.
    if (!task.getErrors().isEmpty())
      return null;
    return task.getTargetIssuesFoundSorted();
  }
}
