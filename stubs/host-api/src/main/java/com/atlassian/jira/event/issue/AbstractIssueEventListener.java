/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.event.issue;

import com.atlassian.jira.event.type.EventType;

/** Sends each issue event to the method of its type; every method does nothing unless overridden. */
public abstract class AbstractIssueEventListener {
    public void issueCreated(IssueEvent event) {
    }

    public void issueUpdated(IssueEvent event) {
    }

    public void issueAssigned(IssueEvent event) {
    }

    public void issueResolved(IssueEvent event) {
    }

    public void issueClosed(IssueEvent event) {
    }

    public void issueCommented(IssueEvent event) {
    }

    public void issueReopened(IssueEvent event) {
    }

    public void issueDeleted(IssueEvent event) {
    }

    public void issueMoved(IssueEvent event) {
    }

    public void issueWorkLogged(IssueEvent event) {
    }

    public void issueGenericEvent(IssueEvent event) {
    }

    public void customEvent(IssueEvent event) {
    }

    /** Sends the event to the method of its type, or to customEvent when the type is not a system one. */
    public void workflowEvent(IssueEvent event) {
        Long type = event.getEventTypeId();
        if (EventType.ISSUE_CREATED_ID.equals(type)) issueCreated(event);
        else if (EventType.ISSUE_UPDATED_ID.equals(type)) issueUpdated(event);
        else if (EventType.ISSUE_ASSIGNED_ID.equals(type)) issueAssigned(event);
        else if (EventType.ISSUE_RESOLVED_ID.equals(type)) issueResolved(event);
        else if (EventType.ISSUE_CLOSED_ID.equals(type)) issueClosed(event);
        else if (EventType.ISSUE_COMMENTED_ID.equals(type)) issueCommented(event);
        else if (EventType.ISSUE_REOPENED_ID.equals(type)) issueReopened(event);
        else if (EventType.ISSUE_DELETED_ID.equals(type)) issueDeleted(event);
        else if (EventType.ISSUE_MOVED_ID.equals(type)) issueMoved(event);
        else if (EventType.ISSUE_WORKLOGGED_ID.equals(type)) issueWorkLogged(event);
        else if (EventType.ISSUE_GENERICEVENT_ID.equals(type)) issueGenericEvent(event);
        else customEvent(event);
    }
}
