/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.permission;

import com.atlassian.jira.security.plugin.ProjectPermissionKey;

public final class ProjectPermissions {
    public static final ProjectPermissionKey BROWSE_PROJECTS = new ProjectPermissionKey("BROWSE_PROJECTS");

    private ProjectPermissions() {
    }
    public static final com.atlassian.jira.security.plugin.ProjectPermissionKey SCHEDULE_ISSUES = new com.atlassian.jira.security.plugin.ProjectPermissionKey("SCHEDULE_ISSUES");
    public static final com.atlassian.jira.security.plugin.ProjectPermissionKey EDIT_ISSUES = new com.atlassian.jira.security.plugin.ProjectPermissionKey("EDIT_ISSUES");
}
