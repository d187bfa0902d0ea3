/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.greenhopper.service.issuelink;

public final class IssueUnlinkRequest {
    private final com.atlassian.jira.user.ApplicationUser myUser;
    private final java.util.Set<com.atlassian.jira.issue.Issue> myIssues;
    private IssueUnlinkRequest(com.atlassian.jira.user.ApplicationUser user, java.util.Set<com.atlassian.jira.issue.Issue> issues) { myUser = user; myIssues = issues; }
    public static IssueUnlinkRequest unlinkEpic(com.atlassian.jira.user.ApplicationUser user, java.util.Set<com.atlassian.jira.issue.Issue> issues) { return new IssueUnlinkRequest(user, issues); }
    public com.atlassian.jira.user.ApplicationUser getUser() { return myUser; }
    public java.util.Set<com.atlassian.jira.issue.Issue> getIssues() { return myIssues; }
}
