/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields.layout.column;

import com.atlassian.jira.issue.fields.NavigableField;

/** A column of an issue table: a field at a position. */
public class ColumnLayoutItemImpl implements ColumnLayoutItem {
    private final NavigableField myField;
    private final int myPosition;

    public ColumnLayoutItemImpl(NavigableField field, int position) {
        myField = field;
        myPosition = position;
    }

    public NavigableField getNavigableField() { return myField; }
    public int getPosition() { return myPosition; }
    public String getColumnHeadingKey() { return myField.getColumnHeadingKey(); }
    public String getHtml(java.util.Map displayParams, com.atlassian.jira.issue.Issue issue) { return myField.getColumnViewHtml(this, displayParams, issue); }
}
