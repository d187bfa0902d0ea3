/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields.config.manager;

public interface IssueTypeSchemeManager {
    java.util.Collection<com.atlassian.jira.issue.issuetype.IssueType> getIssueTypesForProject(com.atlassian.jira.project.Project project);

    /**
     * Always empty in this stub, unlike the host.
     */
    default java.util.Collection<com.atlassian.jira.issue.issuetype.IssueType> getNonSubTaskIssueTypesForProject(com.atlassian.jira.project.Project project) {
    return java.util.Collections.emptyList();
    }
}
