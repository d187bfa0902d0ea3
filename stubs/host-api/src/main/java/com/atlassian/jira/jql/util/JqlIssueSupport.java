/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.jql.util;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

public interface JqlIssueSupport {
    Issue getIssue(String issueKey, ApplicationUser user);
    Issue getIssue(long id, ApplicationUser user);
}
