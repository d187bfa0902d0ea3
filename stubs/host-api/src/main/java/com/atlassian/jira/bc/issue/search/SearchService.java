/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.bc.issue.search;

public interface SearchService {
    com.atlassian.jira.issue.search.SearchResults<com.atlassian.jira.issue.Issue> search(com.atlassian.jira.user.ApplicationUser searcher, com.atlassian.query.Query query, com.atlassian.jira.web.bean.PagerFilter pager) throws com.atlassian.jira.issue.search.SearchException;
}
