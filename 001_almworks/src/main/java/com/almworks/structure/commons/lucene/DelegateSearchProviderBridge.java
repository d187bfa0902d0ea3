/*
 * Offers a version-independent SearchProviderBridge whose concrete implementation is picked once,
 * when the object is constructed, by CommonsLuceneBridge from the Lucene version detected at
 * runtime. Each method forwards its arguments, return value or SearchException to that single
 * wrapped instance and adds no logic of its own.
 */
package com.almworks.structure.commons.lucene;

import com.almworks.integers.LongArray;
import com.almworks.structure.compat.lucene.SearchProviderBridge;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.util.List;

public class DelegateSearchProviderBridge implements SearchProviderBridge {
  /**
   * Fixed for the lifetime of this object, so every call goes to the same version-specific bridge.
   */
  private final SearchProviderBridge mySearchProviderBridge;

  /**
   * If the version-specific class cannot be instantiated, the StructureRuntimeException from
   * CommonsLuceneBridge propagates out of this constructor and no delegate is created.
   */
  public DelegateSearchProviderBridge(SearchProvider searchProvider, SearchService searchService) {
    mySearchProviderBridge = CommonsLuceneBridge.createSearchProviderBridge(searchProvider, searchService);
  }

  @Override
  public void search(Query query, ApplicationUser searcher, org.apache.lucene.search.Collector searchHitCollector) throws SearchException {
    mySearchProviderBridge.search(query, searcher, searchHitCollector);
  }

  /**
   * Same as the three-argument search, except that the extra Lucene query is handed to the wrapped
   * bridge unchanged.
   */
  @Override
  public void search(Query query, ApplicationUser searcher, org.apache.lucene.search.Collector searchHitCollector, org.apache.lucene.search.Query andQuery) throws SearchException {
    mySearchProviderBridge.search(query, searcher, searchHitCollector, andQuery);
  }

  /**
   * Performs search ignoring permissions.
   */
  @Override
  public void searchOverrideSecurity(Query query, ApplicationUser searcher, org.apache.lucene.search.Collector searchHitCollector) throws SearchException {
    mySearchProviderBridge.searchOverrideSecurity(query, searcher, searchHitCollector);
  }

  @Override
  public List<Issue> searchForIssues(Query query, ApplicationUser searcher, PagerFilter pagerFilter) throws SearchException {
    return mySearchProviderBridge.searchForIssues(query, searcher, pagerFilter);
  }

  @Override
  public LongArray searchAndSort(Query query, ApplicationUser searcher, PagerFilter pagerFilter) throws SearchException {
    return mySearchProviderBridge.searchAndSort(query, searcher, pagerFilter);
  }

  /**
   * @see #searchOverrideSecurity(Query, ApplicationUser, org.apache.lucene.search.Collector)
   */
  @Override
  public LongArray searchAndSortOverrideSecurity(Query query, ApplicationUser searcher, PagerFilter pagerFilter) throws SearchException {
    return mySearchProviderBridge.searchAndSortOverrideSecurity(query, searcher, pagerFilter);
  }

  /**
   * Forwarded with no other work, so what happens after a search depends entirely on the wrapped
   * version-specific bridge.
   */
  @Override
  public void afterSearchOperation() {
    mySearchProviderBridge.afterSearchOperation();
  }
}
