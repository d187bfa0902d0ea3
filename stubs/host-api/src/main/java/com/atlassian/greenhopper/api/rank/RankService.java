/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.greenhopper.api.rank;

public interface RankService {
    com.atlassian.jira.bc.ServiceOutcome<RankChange> rankAfter(com.atlassian.jira.user.ApplicationUser user, long customFieldId, com.atlassian.jira.issue.Issue issueToRank, com.atlassian.jira.issue.Issue rankAfterIssue);
    com.atlassian.jira.bc.ServiceOutcome<RankChange> rankBefore(com.atlassian.jira.user.ApplicationUser user, long customFieldId, com.atlassian.jira.issue.Issue issueToRank, com.atlassian.jira.issue.Issue rankBeforeIssue);
    boolean isRankField(Long customFieldId);
}
