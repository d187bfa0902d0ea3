/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.opensymphony.workflow.loader.ActionDescriptor;
import java.util.Collection;

/** The transitions of an issue that a user may take. */
public interface IssueWorkflowManager {
    boolean isValidAction(Issue issue, int actionId, ApplicationUser user);
}
