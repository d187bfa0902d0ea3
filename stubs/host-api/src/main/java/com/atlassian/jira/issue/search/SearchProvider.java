/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. Signatures name only Lucene classes that Lucene 3 and Lucene 7 both have, so the index bridges of both versions compile against it. */
package com.atlassian.jira.issue.search;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import org.apache.lucene.search.Collector;

/**
 * Runs issue searches on the index. Holds the calls of both host generations: the older one (Lucene 3 hosts) takes the
 * query and the user, the newer one (Lucene 7 hosts) takes a {@link SearchQuery}.
 */
public interface SearchProvider {
  // older hosts
  void search(Query query, ApplicationUser searcher, Collector collector) throws SearchException;

  void search(Query query, ApplicationUser searcher, Collector collector, org.apache.lucene.search.Query andQuery) throws SearchException;

  void searchOverrideSecurity(Query query, ApplicationUser searcher, Collector collector) throws SearchException;

  SearchResults search(Query query, ApplicationUser searcher, PagerFilter pager) throws SearchException;

  void searchAndSort(Query query, ApplicationUser searcher, Collector collector, PagerFilter pager) throws SearchException;

  void searchAndSortOverrideSecurity(Query query, ApplicationUser searcher, Collector collector, PagerFilter pager) throws SearchException;

  // newer hosts
  void search(SearchQuery searchQuery, Collector collector) throws SearchException;

  SearchResults<DocumentWithId> search(SearchQuery searchQuery, PagerFilter pager) throws SearchException;

  /** A page of matching documents with only the named fields loaded. */
  SearchResults<DocumentWithId> search(SearchQuery searchQuery, PagerFilter pager, java.util.Set<String> fieldsToLoad) throws SearchException;
}
