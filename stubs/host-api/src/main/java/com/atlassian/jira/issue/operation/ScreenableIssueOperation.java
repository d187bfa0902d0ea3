/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.operation;

public interface ScreenableIssueOperation extends IssueOperation {
    /** i18n key of the operation's name, e.g. "admin.issue.operations.create" */
    String getNameKey();
}
