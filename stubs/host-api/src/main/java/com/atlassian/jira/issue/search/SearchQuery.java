/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. Signatures name only Lucene classes that Lucene 3 and Lucene 7 both have, so the index bridges of both versions compile against it. */
package com.atlassian.jira.issue.search;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;

/** A search to run on newer hosts: the JQL query, whose permissions apply, and an optional Lucene query to narrow it. */
public final class SearchQuery {
  private final Query myQuery;
  private final QueryPermissions myPermissions;
  private final org.apache.lucene.search.Query myAndQuery;

  private SearchQuery(Query query, QueryPermissions permissions, org.apache.lucene.search.Query andQuery) {
    myQuery = query;
    myPermissions = permissions;
    myAndQuery = andQuery;
  }

  public static SearchQuery create(Query query, ApplicationUser searcher) {
    return new SearchQuery(query, QueryPermissions.searcher(searcher), null);
  }

  public static SearchQuery create(Query query, QueryPermissions permissions) {
    return new SearchQuery(query, permissions, null);
  }

  public static SearchQuery create(Query query, QueryPermissions permissions, org.apache.lucene.search.Query andQuery) {
    return new SearchQuery(query, permissions, andQuery);
  }

  public Query getQuery() {
    return myQuery;
  }

  public QueryPermissions getPermissions() {
    return myPermissions;
  }

  public org.apache.lucene.search.Query getAndQuery() {
    return myAndQuery;
  }
  public SearchQuery overrideSecurity(boolean overrideSecurity) {
    return new SearchQuery(myQuery, overrideSecurity ? QueryPermissions.overrideSecurity() : QueryPermissions.searcher(myPermissions.getSearcher()), myAndQuery);
  }

  public SearchQuery luceneQuery(org.apache.lucene.search.Query luceneQuery) {
    return new SearchQuery(myQuery, myPermissions, luceneQuery);
  }
}
