/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;

public interface Comment {
  Long getId();

  String getBody();

  Issue getIssue();
}
