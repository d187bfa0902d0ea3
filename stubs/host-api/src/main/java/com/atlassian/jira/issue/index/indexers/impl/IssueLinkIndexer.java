/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.index.indexers.impl;

public class IssueLinkIndexer {
    /** The index term of a link: type id, direction and the other issue's id. */
    public static String createValue(long linkTypeId, com.atlassian.jira.issue.link.Direction direction, long otherIssueId) { return "l:" + linkTypeId + ":" + (direction == com.atlassian.jira.issue.link.Direction.OUT ? "o" : "i") + ":" + otherIssueId; }
    public static String createValue(long linkTypeId, com.atlassian.jira.issue.link.Direction direction) { return "l:" + linkTypeId + ":" + (direction == com.atlassian.jira.issue.link.Direction.OUT ? "o" : "i"); }
}
