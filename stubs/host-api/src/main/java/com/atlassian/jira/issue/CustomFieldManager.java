/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue;

public interface CustomFieldManager {
    java.util.Collection<com.atlassian.jira.issue.fields.CustomField> getCustomFieldObjectsByName(String name);
    java.util.List<com.atlassian.jira.issue.fields.CustomField> getCustomFieldObjects();
    com.atlassian.jira.issue.fields.CustomField getCustomFieldObject(Long id);
    com.atlassian.jira.issue.fields.CustomField getCustomFieldObject(String key);
}
