/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.config;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;

public interface ConstantsManager {
  IssueType getIssueTypeObject(String id);
  Status getStatusObject(String id);
  com.atlassian.jira.issue.resolution.Resolution getResolution(String id);
  com.atlassian.jira.issue.priority.Priority getPriorityObject(String id);
}
