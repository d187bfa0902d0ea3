/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.event.fields;

import com.atlassian.jira.issue.priority.Priority;

public class PriorityEditedEvent {
    private final Priority myOriginalPriority;
    private final Priority myPriority;

    public PriorityEditedEvent(Priority originalPriority, Priority priority) {
        myOriginalPriority = originalPriority;
        myPriority = priority;
    }

    public Priority getOriginalPriority() { return myOriginalPriority; }
    public Priority getPriority() { return myPriority; }
}
