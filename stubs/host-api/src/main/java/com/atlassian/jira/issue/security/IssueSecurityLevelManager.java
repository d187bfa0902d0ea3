/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.security;

import java.util.Collection;

public interface IssueSecurityLevelManager {
    IssueSecurityLevel getSecurityLevel(Long id);

    java.util.List<IssueSecurityLevel> getUsersSecurityLevels(com.atlassian.jira.project.Project project, com.atlassian.jira.user.ApplicationUser user);
}
