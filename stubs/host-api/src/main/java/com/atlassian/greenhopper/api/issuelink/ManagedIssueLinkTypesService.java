/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.greenhopper.api.issuelink;

public interface ManagedIssueLinkTypesService {
    com.atlassian.jira.bc.ServiceOutcome<com.atlassian.jira.issue.link.IssueLinkType> getEpicLinkIssueLinkType();
}
