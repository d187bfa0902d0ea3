/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.search;

public interface SearchProviderFactory {
    org.apache.lucene.search.IndexSearcher getSearcher(String searcherName);
}
