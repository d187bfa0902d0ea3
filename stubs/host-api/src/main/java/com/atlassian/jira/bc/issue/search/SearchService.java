/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.bc.issue.search;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

public interface SearchService {
  SearchResults<Issue> search(ApplicationUser searcher, Query query, PagerFilter pager) throws SearchException;

    default com.atlassian.query.Query sanitiseSearchQuery(com.atlassian.jira.user.ApplicationUser searcher, com.atlassian.query.Query query) {
    return query;
    }

    /**
     * Always empty here; Jira reports the query's errors and warnings.
     */
    default com.atlassian.jira.util.MessageSet validateQuery(com.atlassian.jira.user.ApplicationUser searcher, com.atlassian.query.Query query) {
    return new com.atlassian.jira.util.MessageSetImpl();
    }
    /** The query as JQL text. */
    default String getJqlString(com.atlassian.query.Query query) {
    return query == null || query.getQueryString() == null ? "" : query.getQueryString();
    }
}
