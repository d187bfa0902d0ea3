/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.security;
import com.atlassian.crowd.embedded.api.User;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

public interface PermissionManager {
    boolean hasPermission(ProjectPermissionKey permissionKey, Project project, ApplicationUser user);

    /** An issue's permissions are its project's. */
    default boolean hasPermission(ProjectPermissionKey permissionKey, Issue issue, ApplicationUser user) {
        return hasPermission(permissionKey, issue.getProjectObject(), user);
    }
  /** Whether the user has the (numbered) project permission in the project; a null user is anonymous. */
  default boolean hasPermission(int permissionId, Project project, User user) { throw new UnsupportedOperationException(); }

  /** Whether the user has the (numbered) global permission; a null user is anonymous. */
  default boolean hasPermission(int permissionId, ApplicationUser user) { throw new UnsupportedOperationException(); }
}
