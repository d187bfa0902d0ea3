/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields.screen;

import com.atlassian.jira.issue.operation.ScreenableIssueOperation;

public class FieldScreenSchemeItem {
    private final ScreenableIssueOperation issueOperation;
    private final FieldScreen fieldScreen;

    /** @param issueOperation null for the default item of the scheme */
    public FieldScreenSchemeItem(ScreenableIssueOperation issueOperation, FieldScreen fieldScreen) {
        this.issueOperation = issueOperation;
        this.fieldScreen = fieldScreen;
    }

    public ScreenableIssueOperation getIssueOperation() {
        return issueOperation;
    }

    public FieldScreen getFieldScreen() {
        return fieldScreen;
    }
}
