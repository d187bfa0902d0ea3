/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields.screen;

import java.util.Collection;

public class FieldScreenScheme {
    private final Collection<FieldScreenSchemeItem> items;

    public FieldScreenScheme(Collection<FieldScreenSchemeItem> items) {
        this.items = items;
    }

    public Collection<FieldScreenSchemeItem> getFieldScreenSchemeItems() {
        return items;
    }

    /** The screen of the operation (by its name key), else the default one (the item without an operation). */
    public FieldScreen getFieldScreen(com.atlassian.jira.issue.operation.IssueOperation issueOperation) {
        FieldScreenSchemeItem fallback = null;
        for (FieldScreenSchemeItem item : items) {
            if (item.getIssueOperation() == null) fallback = item;
            else if (issueOperation != null && item.getIssueOperation().getNameKey().equals(issueOperation.getNameKey())) return item.getFieldScreen();
        }
        return fallback == null ? null : fallback.getFieldScreen();
    }
}
