/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields.screen;

public class FieldScreenLayoutItem {
    private final String fieldId;
    private final int position;

    public FieldScreenLayoutItem(String fieldId, int position) {
        this.fieldId = fieldId;
        this.position = position;
    }

    public String getFieldId() {
        return fieldId;
    }

    public int getPosition() {
        return position;
    }
}
