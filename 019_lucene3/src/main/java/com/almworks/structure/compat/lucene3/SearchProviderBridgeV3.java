/*
 * Passes the version-neutral search calls straight to Jira's SearchProvider, using the provider's
 * Lucene 3 signatures. Methods that return issue ids fill a fresh LongArray through an
 * IssueIdHitCollector, which appends each hit's id. They return the array once the provider
 * finishes. The security-overriding variants differ only in which provider method they call.
 */
package com.almworks.structure.compat.lucene3;

import com.almworks.integers.LongArray;
import com.almworks.structure.compat.lucene.SearchProviderBridge;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.Collector;

public class SearchProviderBridgeV3 implements SearchProviderBridge {
  private final SearchProvider mySearchProvider;

  public SearchProviderBridgeV3(SearchProvider searchProvider) {
    mySearchProvider = searchProvider;
  }

  @Override
  public void search(Query jqlQuery, ApplicationUser user, Collector collector) throws SearchException {
    mySearchProvider.search(jqlQuery, user, collector);
  }

  @Override
  public void search(Query jqlQuery, ApplicationUser user, Collector collector, org.apache.lucene.search.Query andQuery)
    throws SearchException
  {
    // The Lucene query is passed to the provider unchanged, next to the JQL query.
    mySearchProvider.search(jqlQuery, user, collector, andQuery);
  }

  @Override
  public void searchOverrideSecurity(Query jqlQuery, ApplicationUser user, Collector collector) throws SearchException {
    mySearchProvider.searchOverrideSecurity(jqlQuery, user, collector);
  }

  @Override
  public List<Issue> searchForIssues(Query jqlQuery, ApplicationUser user, PagerFilter pagerFilter)
    throws SearchException
  {
    // Returns the page of issue objects chosen by pagerFilter, not ids.
    return mySearchProvider.search(jqlQuery, user, pagerFilter).getIssues();
  }

  @Override
  public LongArray searchAndSort(Query jqlQuery, ApplicationUser user, PagerFilter pagerFilter) throws SearchException {
    LongArray issueIds = new LongArray();
    // Ids are appended in the order the provider passes hits to the collector.
    mySearchProvider.searchAndSort(jqlQuery, user, issueIdCollector(issueIds), pagerFilter);
    return issueIds;
  }

  @Override
  public LongArray searchAndSortOverrideSecurity(Query jqlQuery, ApplicationUser user, PagerFilter pagerFilter) throws SearchException {
    LongArray issueIds = new LongArray();
    mySearchProvider.searchAndSortOverrideSecurity(jqlQuery, user, issueIdCollector(issueIds), pagerFilter);
    return issueIds;
  }

  /**
   * The provider holds nothing open between searches.
   */
  @Override
  public void afterSearchOperation() {
  }

  /**
   * Only the parsed id is kept. With no extra fields named, the collector reads only issue_id.
   */
  private Collector issueIdCollector(LongArray issueIds) {
    return new IssueIdHitCollector((doc, id) -> issueIds.add(id));
  }
}
