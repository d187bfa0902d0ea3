/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.greenhopper.service.sprint;

public interface SprintIssueService {
    com.atlassian.greenhopper.service.ServiceOutcome<?> moveIssuesToSprint(com.atlassian.jira.user.ApplicationUser user, Sprint sprint, java.util.Collection<com.atlassian.jira.issue.Issue> issues);
    com.atlassian.greenhopper.service.ServiceOutcome<?> removeIssuesFromSprint(com.atlassian.jira.user.ApplicationUser user, Sprint sprint, java.util.Collection<com.atlassian.jira.issue.Issue> issues);
}
