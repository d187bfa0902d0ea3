/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields;

public interface NavigableField extends Field {

    default String getColumnHeadingKey() {
    return getNameKey();
    }

    default String getColumnViewHtml(com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem layoutItem, java.util.Map displayParams, com.atlassian.jira.issue.Issue issue) {
    return null;
    }
}
