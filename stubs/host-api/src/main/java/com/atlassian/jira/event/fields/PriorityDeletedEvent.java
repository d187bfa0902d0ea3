/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.event.fields;

import com.atlassian.jira.issue.priority.Priority;

public class PriorityDeletedEvent {
    private final Priority myPriority;

    public PriorityDeletedEvent(Priority priority) {
        myPriority = priority;
    }

    public Priority getPriority() { return myPriority; }
}
