/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.operation.IssueOperation;

import java.util.Map;

/** What fields are rendered and validated in: the operation, and the values entered (field id to value). */
public interface OperationContext {
    Map getFieldValuesHolder();

    IssueOperation getIssueOperation();
}
