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

    public static final com.atlassian.jira.security.plugin.ProjectPermissionKey MOVE_ISSUES = new com.atlassian.jira.security.plugin.ProjectPermissionKey("MOVE_ISSUES");

    public static final com.atlassian.jira.security.plugin.ProjectPermissionKey DELETE_ISSUES = new com.atlassian.jira.security.plugin.ProjectPermissionKey("DELETE_ISSUES");

    public static final com.atlassian.jira.security.plugin.ProjectPermissionKey CLOSE_ISSUES = new com.atlassian.jira.security.plugin.ProjectPermissionKey("CLOSE_ISSUES");

    public static final com.atlassian.jira.security.plugin.ProjectPermissionKey WORK_ON_ISSUES = new com.atlassian.jira.security.plugin.ProjectPermissionKey("WORK_ON_ISSUES");

    /** The system permission of a legacy short name ("browse", "create", "edit", ...), or null. */
    public static com.atlassian.jira.security.plugin.ProjectPermissionKey systemProjectPermissionKeyByShortName(String shortName) {
    if (shortName == null) return null;
    switch (shortName) {
        case "project": return ADMINISTER_PROJECTS;
        case "browse": return BROWSE_PROJECTS;
        case "create": return CREATE_ISSUES;
        case "edit": return EDIT_ISSUES;
        case "scheduleissue": return SCHEDULE_ISSUES;
        case "move": return MOVE_ISSUES;
        case "assign": return ASSIGN_ISSUES;
        case "assignable": return ASSIGNABLE_USER;
        case "resolv": return RESOLVE_ISSUES;
        case "close": return CLOSE_ISSUES;
        case "modifyreporter": return MODIFY_REPORTER;
        case "comment": return ADD_COMMENTS;
        case "delete": return DELETE_ISSUES;
        case "work": return WORK_ON_ISSUES;
        case "link": return LINK_ISSUES;
        case "attach": return CREATE_ATTACHMENTS;
        case "managewatcherlist": return MANAGE_WATCHERS;
        case "transition": return TRANSITION_ISSUES;
        default: return null;
    }
    }
}
