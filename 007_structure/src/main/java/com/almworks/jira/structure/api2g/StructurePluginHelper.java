package com.almworks.jira.structure.api2g;

import com.almworks.jira.structure.api.StructureError;
import com.atlassian.jira.issue.Issue;

/**
 * Access checks of the plugin that REST resources and actions ask for the current user.
 */
public interface StructurePluginHelper {
  /**
   * @return the reason why the current user cannot see (or, with {@code checkEdit}, edit) the issue, or null if they can
   */
  StructureError getIssueError(Long issue, boolean checkEdit);

  StructureError getIssueError(Issue issue, boolean checkEdit);

  boolean isStructureAvailableToCurrentUser();

  boolean isAdmin();
}
