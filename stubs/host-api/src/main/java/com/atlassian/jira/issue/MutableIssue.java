/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue;

public interface MutableIssue extends Issue {
    void setCustomFieldValue(com.atlassian.jira.issue.fields.CustomField customField, Object value);
}
