/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.event.permission;

/** A permission was granted in a permission scheme. */
public class PermissionAddedEvent {
    private final Long mySchemeId;
    private final Object myEntityTypeId;

    public PermissionAddedEvent(Long schemeId, Object entityTypeId) {
        mySchemeId = schemeId;
        myEntityTypeId = entityTypeId;
    }

    public Long getSchemeId() { return mySchemeId; }
    public Object getEntityTypeId() { return myEntityTypeId; }
}
