/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.search;

public interface SearchProvider {
    void search(SearchQuery searchQuery, org.apache.lucene.search.Collector collector) throws SearchException;
    com.atlassian.jira.issue.search.SearchResults<DocumentWithId> search(SearchQuery searchQuery, com.atlassian.jira.web.bean.PagerFilter pager, java.util.Set<String> fieldsToLoad) throws SearchException;
    void search(com.atlassian.query.Query query, com.atlassian.jira.user.ApplicationUser searcher, org.apache.lucene.search.Collector collector, org.apache.lucene.search.Query andQuery) throws SearchException;
    void searchOverrideSecurity(com.atlassian.query.Query query, com.atlassian.jira.user.ApplicationUser searcher, org.apache.lucene.search.Collector collector) throws SearchException;
    void search(com.atlassian.query.Query query, com.atlassian.jira.user.ApplicationUser searcher, org.apache.lucene.search.Collector collector) throws SearchException;
    void searchAndSortOverrideSecurity(com.atlassian.query.Query query, com.atlassian.jira.user.ApplicationUser user, org.apache.lucene.search.Collector collector, com.atlassian.jira.web.bean.PagerFilter pagerFilter) throws SearchException;
    void searchAndSort(com.atlassian.query.Query query, com.atlassian.jira.user.ApplicationUser user, org.apache.lucene.search.Collector collector, com.atlassian.jira.web.bean.PagerFilter pagerFilter) throws SearchException;
}
