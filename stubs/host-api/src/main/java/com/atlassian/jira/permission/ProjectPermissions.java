/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.permission;

import com.atlassian.jira.security.plugin.ProjectPermissionKey;

public final class ProjectPermissions {
    public static final com.atlassian.jira.security.plugin.ProjectPermissionKey SCHEDULE_ISSUES = new com.atlassian.jira.security.plugin.ProjectPermissionKey("SCHEDULE_ISSUES");
    public static final com.atlassian.jira.security.plugin.ProjectPermissionKey EDIT_ISSUES = new com.atlassian.jira.security.plugin.ProjectPermissionKey("EDIT_ISSUES");
    public static final com.atlassian.jira.security.plugin.ProjectPermissionKey BROWSE_PROJECTS = new com.atlassian.jira.security.plugin.ProjectPermissionKey("BROWSE_PROJECTS");
    public static final com.atlassian.jira.security.plugin.ProjectPermissionKey ADD_COMMENTS = new com.atlassian.jira.security.plugin.ProjectPermissionKey("ADD_COMMENTS");
    public static final com.atlassian.jira.security.plugin.ProjectPermissionKey ADMINISTER_PROJECTS = new com.atlassian.jira.security.plugin.ProjectPermissionKey("ADMINISTER_PROJECTS");
    public static final com.atlassian.jira.security.plugin.ProjectPermissionKey ASSIGNABLE_USER = new com.atlassian.jira.security.plugin.ProjectPermissionKey("ASSIGNABLE_USER");
    public static final com.atlassian.jira.security.plugin.ProjectPermissionKey CREATE_ATTACHMENTS = new com.atlassian.jira.security.plugin.ProjectPermissionKey("CREATE_ATTACHMENTS");
    public static final com.atlassian.jira.security.plugin.ProjectPermissionKey CREATE_ISSUES = new com.atlassian.jira.security.plugin.ProjectPermissionKey("CREATE_ISSUES");
    public static final com.atlassian.jira.security.plugin.ProjectPermissionKey LINK_ISSUES = new com.atlassian.jira.security.plugin.ProjectPermissionKey("LINK_ISSUES");
    public static final com.atlassian.jira.security.plugin.ProjectPermissionKey MANAGE_WATCHERS = new com.atlassian.jira.security.plugin.ProjectPermissionKey("MANAGE_WATCHERS");
    public static final com.atlassian.jira.security.plugin.ProjectPermissionKey MODIFY_REPORTER = new com.atlassian.jira.security.plugin.ProjectPermissionKey("MODIFY_REPORTER");
    public static final com.atlassian.jira.security.plugin.ProjectPermissionKey RESOLVE_ISSUES = new com.atlassian.jira.security.plugin.ProjectPermissionKey("RESOLVE_ISSUES");
    public static final com.atlassian.jira.security.plugin.ProjectPermissionKey ASSIGN_ISSUES = new com.atlassian.jira.security.plugin.ProjectPermissionKey("ASSIGN_ISSUES");
    public static final com.atlassian.jira.security.plugin.ProjectPermissionKey TRANSITION_ISSUES = new com.atlassian.jira.security.plugin.ProjectPermissionKey("TRANSITION_ISSUES");

    private ProjectPermissions() {
    }
}
