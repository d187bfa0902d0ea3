/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.event.type;

/** Whether and which event an issue change sends. */
public final class EventDispatchOption {
    public static final EventDispatchOption DO_NOT_DISPATCH = new EventDispatchOption(null);
    public static final EventDispatchOption ISSUE_UPDATED = new EventDispatchOption(EventType.ISSUE_UPDATED_ID);
    public static final EventDispatchOption ISSUE_ASSIGNED = new EventDispatchOption(EventType.ISSUE_ASSIGNED_ID);
    public static final EventDispatchOption ISSUE_DELETED = new EventDispatchOption(EventType.ISSUE_DELETED_ID);

    private final Long myEventTypeId;

    private EventDispatchOption(Long eventTypeId) {
        myEventTypeId = eventTypeId;
    }


    public Long getEventTypeId() {
        return myEventTypeId;
    }
}
