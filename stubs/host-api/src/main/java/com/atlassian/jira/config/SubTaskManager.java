/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.config;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;

public interface SubTaskManager {
    boolean isSubTasksEnabled();
    Collection<IssueType> getSubTaskIssueTypeObjects();

    com.atlassian.jira.issue.util.IssueUpdateBean changeParent(Issue subTask, Issue parentIssue, ApplicationUser user) throws com.atlassian.jira.exception.RemoveException, com.atlassian.jira.exception.CreateException;

    void createSubTaskIssueLink(Issue parentIssue, Issue subTaskIssue, ApplicationUser remoteUser) throws com.atlassian.jira.exception.CreateException;

    java.util.List<com.atlassian.jira.issue.link.IssueLink> getSubTaskIssueLinks(Long issueId);

    IssueType getSubTaskIssueType(String id);

    Collection<Issue> getSubTaskObjects(Issue issue);

    void moveSubTask(Issue parentIssue, Long currentSequence, Long sequence);
}
