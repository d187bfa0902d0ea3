/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.event.issue;

import com.atlassian.jira.issue.Issue;

/** An event about one issue. */
public interface IssueRelatedEvent {
    Issue getIssue();
}
