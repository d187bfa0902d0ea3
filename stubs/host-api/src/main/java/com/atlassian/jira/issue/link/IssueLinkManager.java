/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.link;

public interface IssueLinkManager {
    IssueLink getIssueLink(Long sourceId, Long destinationId, Long issueLinkTypeId);
    java.util.List<IssueLink> getInwardLinks(Long destinationId);
    java.util.List<IssueLink> getOutwardLinks(Long sourceId);
    java.util.Collection<IssueLink> getIssueLinks(Long issueLinkTypeId);
    void removeIssueLink(IssueLink issueLink, com.atlassian.jira.user.ApplicationUser remoteUser);
    void createIssueLink(Long sourceIssueId, Long destinationIssueId, Long issueLinkTypeId, Long sequence, com.atlassian.jira.user.ApplicationUser remoteUser) throws com.atlassian.jira.exception.CreateException;
    void clearCache();
    void resetSequences(java.util.List<?> issueLinks);
    boolean isLinkingEnabled();
    IssueLink getIssueLink(Long issueLinkId);
}
