/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.link;

public interface IssueLink {
  Long getId();
  Long getSequence();
    Long getSourceId();
    Long getDestinationId();
    Long getLinkTypeId();
    IssueLinkType getIssueLinkType();
    com.atlassian.jira.issue.Issue getSourceObject();
    com.atlassian.jira.issue.Issue getDestinationObject();

    default boolean isSystemLink() {
    return getIssueLinkType() != null && getIssueLinkType().isSystemLinkType();
    }
}
