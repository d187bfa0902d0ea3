/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.permission.management.events;

/** A permission was taken away in a permission scheme. */
public class SuccessfulPermissionSchemeRevokeEvent {
    private final Long mySchemeId;
    private final String myPermissionKey;

    public SuccessfulPermissionSchemeRevokeEvent(Long schemeId, String permissionKey) {
        mySchemeId = schemeId;
        myPermissionKey = permissionKey;
    }

    public Long getSchemeId() { return mySchemeId; }
    public String getPermissionKey() { return myPermissionKey; }
}
