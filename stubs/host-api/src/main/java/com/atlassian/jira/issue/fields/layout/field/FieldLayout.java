/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.issue.fields.OrderableField;

public interface FieldLayout {
    FieldLayoutItem getFieldLayoutItem(OrderableField field);
    FieldLayoutItem getFieldLayoutItem(String fieldId);

    java.util.List<FieldLayoutItem> getFieldLayoutItems();

    java.util.List<FieldLayoutItem> getVisibleLayoutItems(com.atlassian.jira.user.ApplicationUser user, com.atlassian.jira.project.Project project, java.util.List<String> issueTypes);

    java.util.List<FieldLayoutItem> getVisibleLayoutItems(com.atlassian.jira.project.Project project, java.util.List<String> issueTypes);
}
