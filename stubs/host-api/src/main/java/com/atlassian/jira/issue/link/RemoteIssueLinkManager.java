/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.link;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

public interface RemoteIssueLinkManager {
    /** Null when no link has this id. */
    RemoteIssueLink getRemoteIssueLink(Long remoteIssueLinkId);

    List<RemoteIssueLink> getRemoteIssueLinksForIssue(Issue issue);

    /** The link as stored, with its id. */
    RemoteIssueLink createRemoteIssueLink(RemoteIssueLink remoteIssueLink, ApplicationUser user) throws CreateException;

    void removeRemoteIssueLinkByGlobalId(Issue issue, String globalId, ApplicationUser user);
}
