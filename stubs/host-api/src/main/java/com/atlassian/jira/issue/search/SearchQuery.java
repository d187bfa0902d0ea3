/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.search;

public interface SearchQuery {
    static SearchQuery create(com.atlassian.query.Query query, com.atlassian.jira.user.ApplicationUser user) { throw new UnsupportedOperationException("host stand-in"); }
    SearchQuery overrideSecurity(boolean overrideSecurity);
    SearchQuery luceneQuery(org.apache.lucene.search.Query luceneQuery);
}
