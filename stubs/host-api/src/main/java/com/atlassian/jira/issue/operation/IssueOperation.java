/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.operation;

/** An operation on issues (create, edit...), named by an i18n key. */
public interface IssueOperation {
    String getNameKey();
}
