/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.status;

import com.atlassian.jira.issue.IssueConstant;

public interface Status extends IssueConstant {
    com.atlassian.jira.issue.status.category.StatusCategory getStatusCategory();

    /**
     * Null in this stub; Jira returns the status's simple form.
     */
    default SimpleStatus getSimpleStatus() {
    return null;
    }
}
