/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields;

public interface CustomField {
    Long getIdAsLong();
    com.atlassian.jira.issue.customfields.CustomFieldType<?, ?> getCustomFieldType();
    Object getJsonSchema();
    Object getValue(com.atlassian.jira.issue.Issue issue);
    String getId();
    String getName();
}
