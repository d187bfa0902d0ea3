/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.search;

public interface SearchRequestManager {
    SearchRequest getSearchRequestById(Long id);

    /**
     * Always empty in this stub, unlike Jira, which finds filters by name.
     */
    default java.util.List<SearchRequest> findByNameIgnoreCase(String name) {
    return java.util.Collections.emptyList();
    }

    default void visitAll(com.atlassian.jira.util.Visitor<SearchRequestEntity> visitor) {
    }
}
