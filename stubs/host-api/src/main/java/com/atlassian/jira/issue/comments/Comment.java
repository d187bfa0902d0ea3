/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;

public interface Comment {
  Long getId();

  String getBody();

  Issue getIssue();

    /**
     * Gives null unless overridden; in Jira a comment reports its own author.
     */
    default String getAuthor() {
    return null;
    }

    default String getUpdateAuthor() {
    return null;
    }

    default java.util.Date getCreated() {
    return null;
    }

    default java.util.Date getUpdated() {
    return null;
    }

    default String getGroupLevel() {
    return null;
    }

    default Long getRoleLevelId() {
    return null;
    }
}
