/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.label.Label;

import com.atlassian.jira.project.version.Version;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;

public interface Issue {
  Long getId();
  String getKey();
  Project getProjectObject();
  IssueType getIssueTypeObject();
  Priority getPriorityObject();
  Status getStatusObject();
  Resolution getResolutionObject();
  String getSummary();
  Long getOriginalEstimate();
  Long getEstimate();
  Long getTimeSpent();
  Long getVotes();
  Long getWatches();
  User getAssigneeUser();
  String getAssigneeId();
  User getReporterUser();
  String getReporterId();
  java.util.Collection<Version> getFixVersions();
  java.util.Collection<Version> getAffectedVersions();
  String getCreatorId();
  java.util.Set<Label> getLabels();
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
