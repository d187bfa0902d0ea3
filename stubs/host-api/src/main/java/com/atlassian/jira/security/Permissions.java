/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.security;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The numbered permissions of the host. */
public final class Permissions {
    public static final int ADMINISTER = 0;
    public static final int USE = 1;
    public static final int SYSTEM_ADMIN = 44;
    public static final int PROJECT_ADMIN = 23;
    public static final int BROWSE = 10;
    public static final int CREATE_ISSUE = 11;
    public static final int EDIT_ISSUE = 12;
    public static final int SCHEDULE_ISSUE = 28;
    public static final int MOVE_ISSUE = 25;
    public static final int ASSIGN_ISSUE = 13;
    public static final int ASSIGNABLE_USER = 17;
    public static final int RESOLVE_ISSUE = 14;
    public static final int CLOSE_ISSUE = 18;
    public static final int LINK_ISSUE = 21;
    public static final int CREATE_ATTACHMENT = 19;
    public static final int COMMENT_ISSUE = 15;
    public static final int DELETE_ISSUE = 16;
    public static final int MODIFY_REPORTER = 30;
    public static final int WORK_ISSUE = 20;
    public static final int TRANSITION_ISSUE = 46;
    public static final int BULK_CHANGE = 33;
    public static final int VIEW_VOTERS_AND_WATCHERS = 31;
    public static final int MANAGE_WATCHER_LIST = 32;

    /**
     * Fewer names than Jira knows; a name missing here gives -1.
     */
    private static final Map<String, Integer> TYPES = new HashMap<>();
    static {
        TYPES.put("admin", ADMINISTER);
        TYPES.put("use", USE);
        TYPES.put("sysadmin", SYSTEM_ADMIN);
        TYPES.put("project", PROJECT_ADMIN);
        TYPES.put("browse", BROWSE);
        TYPES.put("create", CREATE_ISSUE);
        TYPES.put("edit", EDIT_ISSUE);
        TYPES.put("scheduleissue", SCHEDULE_ISSUE);
        TYPES.put("move", MOVE_ISSUE);
        TYPES.put("assign", ASSIGN_ISSUE);
        TYPES.put("assignable", ASSIGNABLE_USER);
        TYPES.put("resolv", RESOLVE_ISSUE);
        TYPES.put("close", CLOSE_ISSUE);
        TYPES.put("link", LINK_ISSUE);
        TYPES.put("attach", CREATE_ATTACHMENT);
        TYPES.put("comment", COMMENT_ISSUE);
        TYPES.put("delete", DELETE_ISSUE);
        TYPES.put("modifyreporter", MODIFY_REPORTER);
        TYPES.put("work", WORK_ISSUE);
        TYPES.put("transition", TRANSITION_ISSUE);
        TYPES.put("bulkchange", BULK_CHANGE);
        TYPES.put("viewvoterswatchers", VIEW_VOTERS_AND_WATCHERS);
        TYPES.put("managewatcherlist", MANAGE_WATCHER_LIST);
    }

    private Permissions() {
    }

    /** The permission of a name ("browse", "create", ...), or -1 when there is none. */
    public static int getType(String permType) {
        Integer type = permType == null ? null : TYPES.get(permType.toLowerCase(Locale.ROOT));
        return type == null ? -1 : type;
    }

    public static final int CREATE_SHARED_OBJECTS = 22;

    /** Whether the numbered permission is global (not of a project). */
    public static boolean isGlobalPermission(int permType) {
    return permType == ADMINISTER || permType == USE || permType == SYSTEM_ADMIN || permType == BULK_CHANGE || permType == CREATE_SHARED_OBJECTS || permType == 27;
    }
}
