/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.permission;

public final class ProjectPermissions {
    public static final com.atlassian.jira.security.plugin.ProjectPermissionKey SCHEDULE_ISSUES = new com.atlassian.jira.security.plugin.ProjectPermissionKey("SCHEDULE_ISSUES");
    public static final com.atlassian.jira.security.plugin.ProjectPermissionKey EDIT_ISSUES = new com.atlassian.jira.security.plugin.ProjectPermissionKey("EDIT_ISSUES");
    public static final com.atlassian.jira.security.plugin.ProjectPermissionKey BROWSE_PROJECTS = new com.atlassian.jira.security.plugin.ProjectPermissionKey("BROWSE_PROJECTS");
}
