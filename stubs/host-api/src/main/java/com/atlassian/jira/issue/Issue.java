/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;

import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;

public interface Issue {
    Long getId();

    String getKey();

    String getSummary();

    Project getProjectObject();
  default IssueType getIssueTypeObject() { throw new UnsupportedOperationException(); }
  default Priority getPriorityObject() { throw new UnsupportedOperationException(); }
  default Status getStatusObject() { throw new UnsupportedOperationException(); }
  default Resolution getResolutionObject() { throw new UnsupportedOperationException(); }
  default Long getOriginalEstimate() { throw new UnsupportedOperationException(); }
  default Long getEstimate() { throw new UnsupportedOperationException(); }
  default Long getTimeSpent() { throw new UnsupportedOperationException(); }
  default Long getVotes() { throw new UnsupportedOperationException(); }
  default Long getWatches() { throw new UnsupportedOperationException(); }
  default User getAssigneeUser() { throw new UnsupportedOperationException(); }
  default String getAssigneeId() { throw new UnsupportedOperationException(); }
  default User getReporterUser() { throw new UnsupportedOperationException(); }
  default String getReporterId() { throw new UnsupportedOperationException(); }
    default Long getProjectId() { throw new UnsupportedOperationException(); }
    default com.atlassian.jira.issue.issuetype.IssueType getIssueType() { throw new UnsupportedOperationException(); }
    default String getIssueTypeId() { throw new UnsupportedOperationException(); }
    default com.atlassian.jira.issue.Issue getParentObject() { throw new UnsupportedOperationException(); }
    default Long getParentId() { throw new UnsupportedOperationException(); }
    default boolean isSubTask() { throw new UnsupportedOperationException(); }
    default com.atlassian.jira.user.ApplicationUser getAssignee() { throw new UnsupportedOperationException(); }
    default com.atlassian.jira.user.ApplicationUser getReporter() { throw new UnsupportedOperationException(); }
    default java.sql.Timestamp getCreated() { throw new UnsupportedOperationException(); }
    default java.sql.Timestamp getUpdated() { throw new UnsupportedOperationException(); }
    default Object getCustomFieldValue(com.atlassian.jira.issue.fields.CustomField customField) { throw new UnsupportedOperationException(); }
    default java.util.Collection<Version> getFixVersions() { throw new UnsupportedOperationException(); }
    default java.util.Collection<Version> getAffectedVersions() { throw new UnsupportedOperationException(); }
    default String getCreatorId() { throw new UnsupportedOperationException(); }
    default java.util.Set<Label> getLabels() { throw new UnsupportedOperationException(); }
}
