/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.greenhopper.api.rank;

public interface RankService {
    com.atlassian.jira.bc.ServiceOutcome<RankChange> rankAfter(com.atlassian.jira.user.ApplicationUser user, long customFieldId, com.atlassian.jira.issue.Issue issueToRank, com.atlassian.jira.issue.Issue rankAfterIssue);
    com.atlassian.jira.bc.ServiceOutcome<RankChange> rankBefore(com.atlassian.jira.user.ApplicationUser user, long customFieldId, com.atlassian.jira.issue.Issue issueToRank, com.atlassian.jira.issue.Issue rankBeforeIssue);
    boolean isRankField(Long customFieldId);
    /** The calls of the older agile API, with the user of the user directory. */
    com.atlassian.jira.bc.ServiceOutcome<RankChange> rankAfter(com.atlassian.crowd.embedded.api.User user, long customFieldId, com.atlassian.jira.issue.Issue issueToRank, com.atlassian.jira.issue.Issue rankAfterIssue);
    com.atlassian.jira.bc.ServiceOutcome<RankChange> rankBefore(com.atlassian.crowd.embedded.api.User user, long customFieldId, com.atlassian.jira.issue.Issue issueToRank, com.atlassian.jira.issue.Issue rankBeforeIssue);

    default int compareIssuePosition(Long rankFieldId, com.atlassian.jira.issue.Issue issue1, com.atlassian.jira.issue.Issue issue2) {
    return 0;
    }

    default com.atlassian.jira.bc.ServiceOutcome<com.atlassian.jira.issue.fields.CustomField> getDefaultRankField() {
    return null;
    }

    default java.util.Collection<com.atlassian.jira.issue.fields.CustomField> getRankFields() {
    return java.util.Collections.emptyList();
    }
}
