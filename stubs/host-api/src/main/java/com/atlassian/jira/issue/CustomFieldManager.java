/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue;

public interface CustomFieldManager {
    java.util.Collection<com.atlassian.jira.issue.fields.CustomField> getCustomFieldObjectsByName(String name);
    java.util.List<com.atlassian.jira.issue.fields.CustomField> getCustomFieldObjects();

    /** The custom fields of a project and issue type: the host's fields (the stand-in holds no field contexts). */
    default java.util.List<com.atlassian.jira.issue.fields.CustomField> getCustomFieldObjects(Long projectId, String issueTypeId) {
        return getCustomFieldObjects();
    }

    default java.util.List<com.atlassian.jira.issue.fields.CustomField> getCustomFieldObjects(Issue issue) {
        return getCustomFieldObjects(issue.getProjectId(), issue.getIssueTypeId());
    }
    com.atlassian.jira.issue.fields.CustomField getCustomFieldObject(Long id);
    com.atlassian.jira.issue.fields.CustomField getCustomFieldObject(String key);
}
