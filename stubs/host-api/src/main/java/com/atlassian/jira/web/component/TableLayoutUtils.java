/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.web.component;

public interface TableLayoutUtils {
    java.util.List<com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem> getColumns(com.atlassian.jira.user.ApplicationUser user, java.util.List<String> fieldNames) throws com.atlassian.jira.issue.fields.FieldException;
}
