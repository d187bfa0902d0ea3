/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.security;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

public interface PermissionManager {
  /** Whether the user has the (numbered) project permission in the project; a null user is anonymous. */
  boolean hasPermission(int permissionId, Project project, User user);

  /** Whether the user has the (numbered) global permission; a null user is anonymous. */
  boolean hasPermission(int permissionId, ApplicationUser user);

  boolean hasPermission(com.atlassian.jira.security.plugin.ProjectPermissionKey permissionKey, com.atlassian.jira.issue.Issue issue, ApplicationUser user);
}
