/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue;

public interface Issue {
  Long getId();
  String getKey();
    String getSummary();
    com.atlassian.jira.project.Project getProjectObject();
    Long getProjectId();
    com.atlassian.jira.issue.issuetype.IssueType getIssueType();
    String getIssueTypeId();
    com.atlassian.jira.issue.Issue getParentObject();
    Long getParentId();
    boolean isSubTask();
    com.atlassian.jira.user.ApplicationUser getAssignee();
    com.atlassian.jira.user.ApplicationUser getReporter();
    java.sql.Timestamp getCreated();
    java.sql.Timestamp getUpdated();
    Object getCustomFieldValue(com.atlassian.jira.issue.fields.CustomField customField);
}
