/*
 * Immutable value key combining a project id, an issue type id and a user key, any of which may be
 * null. Equality and hashing compare all three fields with null-safe checks, so two keys built
 * from equal ids match.
 */
package com.almworks.jira.structure.generic;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Objects;

public class JiraFieldVisibilityKey {
  private final Long myProjectId;
  private final String myIssueTypeId;
  private final String myUserKey;

  /**
   * Each null argument simply leaves its field null, so a key can be built for any mix of missing
   * project, type or user.
   */
  public static JiraFieldVisibilityKey create(Project project, IssueType issueType, ApplicationUser user) {
    return new JiraFieldVisibilityKey(
        project == null ? null : project.getId(),
        issueType == null ? null : issueType.getId(),
        user == null ? null : user.getKey()
    );
  }

  private JiraFieldVisibilityKey(Long projectId, String issueTypeId, String userKey) {
    myProjectId = projectId;
    myIssueTypeId = issueTypeId;
    myUserKey = userKey;
  }

  public Long getProjectId() {
    return myProjectId;
  }

  public String getIssueTypeId() {
    return myIssueTypeId;
  }

  public String getUserKey() {
    return myUserKey;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Requires the exact same class, so an instance of a subclass never equals an instance of this
    // class.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    JiraFieldVisibilityKey that = (JiraFieldVisibilityKey) o;
    return Objects.equals(myProjectId, that.myProjectId) && Objects.equals(myIssueTypeId, that.myIssueTypeId) && Objects
        .equals(myUserKey, that.myUserKey);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myProjectId, myIssueTypeId, myUserKey);
  }
}
