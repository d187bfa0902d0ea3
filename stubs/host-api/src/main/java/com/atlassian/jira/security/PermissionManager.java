/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.security;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.crowd.embedded.api.User;

public interface PermissionManager {
    boolean hasPermission(ProjectPermissionKey permissionKey, Project project, ApplicationUser user);

    /** An issue's permissions are its project's. */
    default boolean hasPermission(ProjectPermissionKey permissionKey, Issue issue, ApplicationUser user) {
        // Goes by the project alone; Jira also weighs the issue's security level here.
        return hasPermission(permissionKey, issue.getProjectObject(), user);
    }
  /** Whether the user has the (numbered) project permission in the project; a null user is anonymous. */
  boolean hasPermission(int permissionId, Project project, User user);

  /** The (numbered) project permission on an issue is its project's; a null user is anonymous. */
  default boolean hasPermission(int permissionId, Issue issue, ApplicationUser user) {
    return hasPermission(permissionId, issue.getProjectObject(), user == null ? null : user.getDirectoryUser());
  }

  /** Whether the user has the (numbered) global permission; a null user is anonymous. */
  boolean hasPermission(int permissionId, ApplicationUser user);

    /** The projects where the user has the permission. */
    default java.util.Collection<Project> getProjects(ProjectPermissionKey permissionKey, ApplicationUser user) {
    java.util.List<Project> result = new java.util.ArrayList<>();
    for (Project p : com.atlassian.jira.component.ComponentAccessor.getProjectManager().getProjectObjects()) {
        if (hasPermission(permissionKey, p, user)) result.add(p);
    }
    return result;
    }

    default java.util.Collection<Project> getProjects(int permissionId, ApplicationUser user) {
    User directoryUser = user == null ? null : user.getDirectoryUser();
    return getProjectObjects(permissionId, directoryUser);
    }

    default java.util.Collection<Project> getProjectObjects(int permissionId, User user) {
    java.util.List<Project> result = new java.util.ArrayList<>();
    for (Project p : com.atlassian.jira.component.ComponentAccessor.getProjectManager().getProjectObjects()) {
        if (hasPermission(permissionId, p, user)) result.add(p);
    }
    return result;
    }

    default boolean hasProjects(ProjectPermissionKey permissionKey, ApplicationUser user) {
    return !getProjects(permissionKey, user).isEmpty();
    }

    default boolean hasProjects(int permissionId, User user) {
    return !getProjectObjects(permissionId, user).isEmpty();
    }
    /** The project permission for an issue to be created (or an existing one): no issue security here, so the project's. */
    default boolean hasPermission(ProjectPermissionKey permissionKey, Project project, ApplicationUser user, boolean issueCreation) {
        return hasPermission(permissionKey, project, user);
    }
}
