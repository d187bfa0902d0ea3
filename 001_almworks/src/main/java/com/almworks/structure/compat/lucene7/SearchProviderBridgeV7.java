/*
 * Implements the search bridge on top of Jira's SearchProvider and SearchService. Collector-based
 * searches wrap the JQL query and user in a SearchQuery and let the provider push hits into the
 * collector. The override variants set overrideSecurity so that permission filtering is skipped.
 * The sorted variants fetch one page of documents, loading only the issue_id field, and turn them
 * into a LongArray of ids in result order. No state is kept between calls apart from the two
 * injected services.
 */
package com.almworks.structure.compat.lucene7;

import com.almworks.integers.LongArray;
import com.almworks.structure.compat.lucene.SearchProviderBridge;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.DocumentWithId;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchQuery;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.Collector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchProviderBridgeV7 implements SearchProviderBridge {
  private static final Logger logger = LoggerFactory.getLogger(SearchProviderBridgeV7.class);

  /**
   * Limits the sorted searches to loading the issue_id stored field, which is the only field
   * extractIssueIds reads.
   */
  private static final Set<String> ISSUE_ID = Collections.singleton("issue_id");

  private final SearchProvider mySearchProvider;
  private final SearchService mySearchService;

  public SearchProviderBridgeV7(SearchProvider searchProvider, SearchService searchService) {
    mySearchProvider = searchProvider;
    mySearchService = searchService;
  }

  @Override
  public void search(Query query, ApplicationUser applicationUser, Collector collector) throws SearchException {
    SearchQuery searchQuery = SearchQuery.create(query, applicationUser);
    mySearchProvider.search(searchQuery, collector);
  }

  @Override
  public void search(Query query, ApplicationUser applicationUser, Collector collector,
                     org.apache.lucene.search.Query andQuery) throws SearchException {
    // The extra Lucene query is attached to the SearchQuery together with the JQL query; how the
    // two combine is up to the provider.
    SearchQuery searchQuery = SearchQuery.create(query, applicationUser).luceneQuery(andQuery);
    mySearchProvider.search(searchQuery, collector);
  }

  @Override
  public void searchOverrideSecurity(Query query, ApplicationUser applicationUser, Collector collector)
      throws SearchException {
    SearchQuery searchQuery = SearchQuery.create(query, applicationUser).overrideSecurity(true);
    mySearchProvider.search(searchQuery, collector);
  }

  @Override
  public List<Issue> searchForIssues(Query query, ApplicationUser user, PagerFilter pagerFilter) throws SearchException {
    // Unlike the other methods, this one goes through SearchService and returns loaded Issue
    // objects for the requested page.
    return mySearchService.search(user, query, pagerFilter).getResults();
  }

  @Override
  public LongArray searchAndSort(Query query, ApplicationUser user, PagerFilter pagerFilter) throws SearchException {
    SearchQuery searchQuery = SearchQuery.create(query, user);
    List<DocumentWithId> results = mySearchProvider.search(searchQuery, pagerFilter, ISSUE_ID).getResults();
    return extractIssueIds(results);
  }

  @Override
  public LongArray searchAndSortOverrideSecurity(Query query, ApplicationUser user, PagerFilter pagerFilter)
      throws SearchException {
    SearchQuery searchQuery = SearchQuery.create(query, user).overrideSecurity(true);
    List<DocumentWithId> results = mySearchProvider.search(searchQuery, pagerFilter, ISSUE_ID).getResults();
    return extractIssueIds(results);
  }

  private LongArray extractIssueIds(List<DocumentWithId> docs) {
    // Sized to the page length, but the result can still be shorter: documents whose issue_id is
    // missing or not a number are logged and skipped. So positions in the result need not match
    // positions in docs.
    LongArray issueIds = new LongArray(docs.size());
    for (DocumentWithId doc : docs) {
      Document d = doc.getDocument();
      String issueId = d.get("issue_id");
      try {
        issueIds.add(Long.parseLong(issueId));
      } catch (NumberFormatException e) {
        logger.warn("error reading issue document " + doc + " id [" + issueId + "]", e);
      }
    }
    return issueIds;
  }

  @Override
  public void afterSearchOperation() {}
}
