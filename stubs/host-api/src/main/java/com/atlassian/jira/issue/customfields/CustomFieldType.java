/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.customfields;

public interface CustomFieldType<T, S> {
  String getKey();
  T getValueFromIssue(com.atlassian.jira.issue.fields.CustomField field, com.atlassian.jira.issue.Issue issue);
    void updateValue(com.atlassian.jira.issue.fields.CustomField field, com.atlassian.jira.issue.Issue issue, T value);
    /** The database form of one value of the field. */
    String getStringFromSingularObject(S singularObject);
}
