/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.event.issue.commit;

/** An issue event sent when its transaction is committed. */
public interface OnCommitIssueEvent {
    Object getWrappedEvent();
}
