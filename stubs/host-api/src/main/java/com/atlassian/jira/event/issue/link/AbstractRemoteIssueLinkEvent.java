/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.event.issue.link;

/** A remote link of an issue changed. */
public abstract class AbstractRemoteIssueLinkEvent {
    private final Long myRemoteIssueLinkId;

    protected AbstractRemoteIssueLinkEvent(Long remoteIssueLinkId) {
        myRemoteIssueLinkId = remoteIssueLinkId;
    }

    public Long getRemoteIssueLinkId() {
        return myRemoteIssueLinkId;
    }

    private String myGlobalId;

    public String getGlobalId() {
    return myGlobalId;
    }

    public void setGlobalId(String globalId) {
    myGlobalId = globalId;
    }

    protected AbstractRemoteIssueLinkEvent(Long remoteIssueLinkId, String globalId) {
        myRemoteIssueLinkId = remoteIssueLinkId;
        myGlobalId = globalId;
    }
}
