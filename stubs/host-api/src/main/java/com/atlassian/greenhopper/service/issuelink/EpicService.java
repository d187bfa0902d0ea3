/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.greenhopper.service.issuelink;

public interface EpicService {
    com.atlassian.greenhopper.service.ServiceOutcome<?> addIssuesToEpic(IssueLinkRequest request);
    com.atlassian.greenhopper.service.ServiceOutcome<?> removeEpicFromIssues(IssueUnlinkRequest request);
}
