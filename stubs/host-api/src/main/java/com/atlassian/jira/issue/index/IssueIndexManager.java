/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.index;

public interface IssueIndexManager {
    boolean isIndexAvailable();
    void reIndexIssues(java.util.Collection<org.ofbiz.core.entity.GenericValue> issues) throws IndexException;
    boolean isIndexConsistent();
    boolean isIndexingEnabled();

    /**
     * Does nothing in this stub, unlike the host, which reindexes the given issues.
     */
    default void reIndexIssueObjects(java.util.Collection<? extends com.atlassian.jira.issue.Issue> issueObjects) throws IndexException {
    }
}
