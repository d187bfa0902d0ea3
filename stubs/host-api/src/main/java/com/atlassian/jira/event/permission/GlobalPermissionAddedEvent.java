/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.event.permission;

import com.atlassian.jira.permission.GlobalPermissionKey;

public class GlobalPermissionAddedEvent {
    private final GlobalPermissionKey myGlobalPermissionType;
    private final String myGroup;

    public GlobalPermissionAddedEvent(GlobalPermissionKey globalPermissionType, String group) {
        myGlobalPermissionType = globalPermissionType;
        myGroup = group;
    }

    public GlobalPermissionKey getGlobalPermissionType() { return myGlobalPermissionType; }
    public String getGroup() { return myGroup; }
}
