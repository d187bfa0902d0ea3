/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.greenhopper.api.issuetype;

public interface ManagedIssueTypesService {
    com.atlassian.jira.bc.ServiceOutcome<com.atlassian.jira.issue.issuetype.IssueType> getEpicIssueType();
}
