/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.event.issue.link;

public abstract class AbstractRemoteIssueLinkEvent {
    private final Long myRemoteIssueLinkId;
    private final String myGlobalId;

    protected AbstractRemoteIssueLinkEvent(Long remoteIssueLinkId, String globalId) {
        myRemoteIssueLinkId = remoteIssueLinkId;
        myGlobalId = globalId;
    }

    public Long getRemoteIssueLinkId() { return myRemoteIssueLinkId; }

    public String getGlobalId() { return myGlobalId; }
}
