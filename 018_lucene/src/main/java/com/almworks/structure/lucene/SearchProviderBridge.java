/*
 * Declares search entry points that run a query on behalf of a user. Results either go into a
 * Lucene collector, come back as a page of issues, or come back as a sorted LongArray. The
 * OverrideSecurity variants take the same arguments as their plain counterparts.
 */
package com.almworks.structure.lucene;

import com.almworks.integers.LongArray;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.util.List;

import org.apache.lucene.search.Collector;

public interface SearchProviderBridge {
  void search(Query query, ApplicationUser user, Collector collector) throws SearchException;
  /**
   * Unlike the query type used here, the extra clause is a raw Lucene query, passed alongside it.
   */
  void search(Query query, ApplicationUser user, Collector collector, org.apache.lucene.search.Query clause) throws SearchException;
  List<Issue> searchForIssues(Query query, ApplicationUser user, PagerFilter filter) throws SearchException;
  void searchOverrideSecurity(Query query, ApplicationUser user, Collector collector) throws SearchException;

  /**
   * Sorted results come back as a LongArray rather than Issue objects, paged by the given
   * PagerFilter.
   */
  LongArray searchAndSort(Query query, ApplicationUser user, PagerFilter filter) throws SearchException;
  LongArray searchAndSortOverrideSecurity(Query query, ApplicationUser user, PagerFilter filter) throws SearchException;
}
