/*
 * Runs Jira issue searches. The collector searches pass each hit to a Lucene collector.
 * searchForIssues returns Issue objects through SearchService, and the searchAndSort variants
 * return issue IDs in the order of the paged results. Methods named OverrideSecurity build the
 * query with QueryPermissions.overrideSecurity() instead of the given user's permissions.
 */
package com.almworks.structure.lucene7;

import com.almworks.integers.LongArray;
import com.almworks.structure.lucene.SearchProviderBridge;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.DocumentWithId;
import com.atlassian.jira.issue.search.QueryPermissions;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchQuery;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.util.List;

import org.apache.lucene.search.Collector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchProviderBridgeV7 implements SearchProviderBridge {
  private static final Logger logger = LoggerFactory.getLogger(SearchProviderBridgeV7.class);

  private final SearchProvider mySearchProvider;
  private final SearchService mySearchService;

  public SearchProviderBridgeV7(SearchProvider searchProvider, SearchService searchService) {
    mySearchProvider = searchProvider;
    mySearchService = searchService;
  }

  @Override
  public void search(Query query, ApplicationUser searcher, Collector collector) throws SearchException {
    // Permissions come from the given user.
    final SearchQuery searchQuery = SearchQuery.create(query, searcher);
    mySearchProvider.search(searchQuery, collector);
  }

  @Override
  public void search(Query query, ApplicationUser searcher, Collector collector, org.apache.lucene.search.Query andQuery) throws SearchException {
    // Passes the extra Lucene query alongside the JQL query and the user's permissions.
    final SearchQuery searchQuery = SearchQuery.create(query, QueryPermissions.searcher(searcher), andQuery);
    mySearchProvider.search(searchQuery, collector);
  }

  @Override
  public void searchOverrideSecurity(Query query, ApplicationUser searcher, Collector collector) throws SearchException {
    // The searcher argument does not reach the query, so results are not filtered by that user's
    // permissions.
    final SearchQuery searchQuery = SearchQuery.create(query, QueryPermissions.overrideSecurity());
    mySearchProvider.search(searchQuery, collector);
  }

  @Override
  public List<Issue> searchForIssues(Query query, ApplicationUser searcher, PagerFilter pager) throws SearchException {
    return mySearchService.search(searcher, query, pager).getResults();
  }

  @Override
  public LongArray searchAndSort(Query query, ApplicationUser searcher, PagerFilter pagerFilter) throws SearchException {
    final SearchQuery searchQuery = SearchQuery.create(query, searcher);
    // PagerFilter decides which page of results is returned, and extractIssueIds keeps their
    // order.
    List<DocumentWithId> results = mySearchProvider.search(searchQuery, pagerFilter).getResults();

    return extractIssueIds(results);
  }

  @Override
  public LongArray searchAndSortOverrideSecurity(Query query, ApplicationUser searcher, PagerFilter pagerFilter) throws SearchException {
    final SearchQuery searchQuery = SearchQuery.create(query, QueryPermissions.overrideSecurity());
    List<DocumentWithId> results = mySearchProvider.search(searchQuery, pagerFilter).getResults();

    return extractIssueIds(results);
  }

  private LongArray extractIssueIds(List<DocumentWithId> docs) {
    // Sized for every document. Hits whose "issue_id" is missing or not a number are logged and
    // skipped, so the array can hold fewer IDs than there are docs; for example, three results
    // with IDs "10", "x" and "12" give [10, 12].
    LongArray issueIds = new LongArray(docs.size());
    for (DocumentWithId doc : docs) {
      String issueId = doc.getDocument().get("issue_id");
      try {
        issueIds.add(Long.parseLong(issueId));
      } catch (NumberFormatException e) {
        logger.warn("error reading issue document " + doc + " id [" + issueId + "]", e);
      }
    }
    return issueIds;
  }
}
