/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.config;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.user.ApplicationUser;

import io.atlassian.fugue.Option;

public interface IssueTypeService {
    /** The issue type with this id if the user may see it, else none. */
    Option<IssueType> getIssueType(ApplicationUser user, String id);
}
