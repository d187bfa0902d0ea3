/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.event.issue;

import com.atlassian.jira.issue.Issue;

/** An issue was changed. */
public interface IssueChangedEvent {
    Issue getIssue();
}
