/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.event.issue.link;

public class IssueLinkCreatedEvent {
    private final com.atlassian.jira.issue.link.IssueLink myIssueLink;
    private final java.time.Instant myTime;

    public IssueLinkCreatedEvent(com.atlassian.jira.issue.link.IssueLink issueLink, java.time.Instant time) {
        myIssueLink = issueLink;
        myTime = time;
    }

    public com.atlassian.jira.issue.link.IssueLink getIssueLink() { return myIssueLink; }

    public java.time.Instant getTime() { return myTime; }
}
