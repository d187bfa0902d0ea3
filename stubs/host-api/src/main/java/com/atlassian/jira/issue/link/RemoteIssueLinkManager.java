/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.link;

import com.atlassian.jira.issue.Issue;
import java.util.Collection;
import java.util.List;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.user.ApplicationUser;

public interface RemoteIssueLinkManager {
    RemoteIssueLink getRemoteIssueLink(Long remoteIssueLinkId);
    List<RemoteIssueLink> getRemoteIssueLinksForIssue(Issue issue);
    List<RemoteIssueLink> findRemoteIssueLinksByGlobalIds(Collection<String> globalIds) throws com.atlassian.jira.exception.GetException;

    RemoteIssueLink createRemoteIssueLink(RemoteIssueLink remoteIssueLink, com.atlassian.jira.user.ApplicationUser user) throws com.atlassian.jira.exception.CreateException;

    void removeRemoteIssueLinkByGlobalId(Issue issue, String globalId, ApplicationUser user);
}
