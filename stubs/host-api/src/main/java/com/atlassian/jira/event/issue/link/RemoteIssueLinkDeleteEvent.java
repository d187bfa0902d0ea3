/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.event.issue.link;

public class RemoteIssueLinkDeleteEvent extends AbstractRemoteIssueLinkEvent {
    public RemoteIssueLinkDeleteEvent(Long remoteIssueLinkId) {
        super(remoteIssueLinkId);
    }
    public RemoteIssueLinkDeleteEvent(Long remoteIssueLinkId, String globalId) {
        super(remoteIssueLinkId, globalId);
    }
}
