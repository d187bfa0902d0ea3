/*
 * Declares the search entry points that run Jira queries as a given user. Results either stream
 * into a Lucene collector or come back as a page of issues or issue ids. Variants skip permission
 * checks or attach an extra Lucene query. afterSearchOperation is a hook for implementations to
 * run after a search.
 */
package com.almworks.structure.compat.lucene;

import com.almworks.integers.LongArray;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.util.List;

import org.apache.lucene.search.Collector;

public interface SearchProviderBridge {
  void search(Query query, ApplicationUser applicationUser, Collector collector) throws SearchException;

  void search(Query query, ApplicationUser applicationUser, Collector collector, org.apache.lucene.search.Query andQuery) throws
      SearchException;

  void searchOverrideSecurity(Query query, ApplicationUser applicationUser, Collector collector) throws SearchException;

  List<Issue> searchForIssues(Query query, ApplicationUser user, PagerFilter pageFilter) throws SearchException;

  LongArray searchAndSort(Query query, ApplicationUser user, PagerFilter pagerFilter) throws SearchException;

  LongArray searchAndSortOverrideSecurity(Query query, ApplicationUser user, PagerFilter pagerFilter) throws SearchException;

  void afterSearchOperation();
}
