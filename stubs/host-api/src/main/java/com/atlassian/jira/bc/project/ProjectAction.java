/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.bc.project;

import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

/** What a user does with a project, and the permissions that allow it (any of them). */
public enum ProjectAction {
    VIEW_ISSUES(ProjectPermissions.BROWSE_PROJECTS),
    VIEW_PROJECT(ProjectPermissions.BROWSE_PROJECTS, ProjectPermissions.ADMINISTER_PROJECTS),
    VIEW_ARCHIVED_PROJECT(ProjectPermissions.BROWSE_PROJECTS, ProjectPermissions.ADMINISTER_PROJECTS),
    EDIT_PROJECT_CONFIG(ProjectPermissions.ADMINISTER_PROJECTS);

    private final ProjectPermissionKey[] myPermissions;

    ProjectAction(ProjectPermissionKey... permissions) {
        myPermissions = permissions;
    }

    public boolean hasPermission(PermissionManager permissionManager, ApplicationUser user, Project project) {
        for (ProjectPermissionKey key : myPermissions) {
            if (permissionManager.hasPermission(key, project, user)) return true;
        }
        return false;
    }
}
