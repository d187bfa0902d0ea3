/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.greenhopper.service.issuelink;

public final class IssueLinkRequest {
    private final com.atlassian.jira.user.ApplicationUser myUser;
    private final com.atlassian.jira.issue.Issue myEpic;
    private final java.util.Set<com.atlassian.jira.issue.Issue> myIssues;
    private IssueLinkRequest(com.atlassian.jira.user.ApplicationUser user, com.atlassian.jira.issue.Issue epic, java.util.Set<com.atlassian.jira.issue.Issue> issues) { myUser = user; myEpic = epic; myIssues = issues; }
    public static IssueLinkRequest linkEpic(com.atlassian.jira.user.ApplicationUser user, com.atlassian.jira.issue.Issue epic, java.util.Set<com.atlassian.jira.issue.Issue> issues) { return new IssueLinkRequest(user, epic, issues); }
    public com.atlassian.jira.user.ApplicationUser getUser() { return myUser; }
    public com.atlassian.jira.issue.Issue getEpic() { return myEpic; }
    public java.util.Set<com.atlassian.jira.issue.Issue> getIssues() { return myIssues; }
}
