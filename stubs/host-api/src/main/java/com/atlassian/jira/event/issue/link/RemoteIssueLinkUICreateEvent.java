/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.event.issue.link;

public class RemoteIssueLinkUICreateEvent extends RemoteIssueLinkCreateEvent {
    public RemoteIssueLinkUICreateEvent(Long remoteIssueLinkId) {
        super(remoteIssueLinkId);
    }
}
