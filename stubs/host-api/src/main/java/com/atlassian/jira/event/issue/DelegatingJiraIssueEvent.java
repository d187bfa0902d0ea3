/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.event.issue;

/** An event of a bundle that wraps an issue event. */
public interface DelegatingJiraIssueEvent {
    IssueEvent asIssueEvent();
}
