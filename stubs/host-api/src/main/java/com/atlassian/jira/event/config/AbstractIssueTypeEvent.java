/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.event.config;

import com.atlassian.jira.issue.issuetype.IssueType;

/** Something happened to an issue type. */
public abstract class AbstractIssueTypeEvent {
    private final IssueType myIssueType;

    protected AbstractIssueTypeEvent(IssueType issueType) {
        myIssueType = issueType;
    }

    public IssueType getIssueType() { return myIssueType; }
}
