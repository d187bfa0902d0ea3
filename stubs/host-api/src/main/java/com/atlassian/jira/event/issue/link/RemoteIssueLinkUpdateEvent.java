/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.event.issue.link;

public class RemoteIssueLinkUpdateEvent extends AbstractRemoteIssueLinkEvent {
    public RemoteIssueLinkUpdateEvent(Long remoteIssueLinkId) {
        super(remoteIssueLinkId);
    }
}
