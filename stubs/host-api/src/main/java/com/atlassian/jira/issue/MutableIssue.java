/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue;

public interface MutableIssue extends Issue {
    void setCustomFieldValue(com.atlassian.jira.issue.fields.CustomField customField, Object value);

    /**
     * The setters below drop their value in this stub, unlike Jira, where they change the issue.
     */
    default org.ofbiz.core.entity.GenericValue getGenericValue() {
    return null;
    }

    default void setSummary(String summary) {
    }

    default void setDescription(String description) {
    }

    default void setIssueTypeId(String issueTypeId) {
    }

    default void setIssueTypeObject(com.atlassian.jira.issue.issuetype.IssueType issueType) {
    }

    default void setParentObject(Issue parent) {
        setParentId(parent == null ? null : parent.getId());
    }

    default void setParentId(Long parentId) {
    }

    default void setProjectId(Long projectId) {
    }

    default void setProjectObject(com.atlassian.jira.project.Project project) {
    }
}
