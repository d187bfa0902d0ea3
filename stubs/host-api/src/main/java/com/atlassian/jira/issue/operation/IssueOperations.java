/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.operation;

/** The host's screenable operations on issues. */
public final class IssueOperations {
    public static final ScreenableIssueOperation CREATE_ISSUE_OPERATION = () -> "admin.issue.operations.create";
    public static final ScreenableIssueOperation EDIT_ISSUE_OPERATION = () -> "admin.issue.operations.edit";
    public static final ScreenableIssueOperation VIEW_ISSUE_OPERATION = () -> "admin.issue.operations.view";

    private IssueOperations() {
    }
}
