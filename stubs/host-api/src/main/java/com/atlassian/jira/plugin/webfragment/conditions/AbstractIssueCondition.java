/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.plugin.webfragment.conditions;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

/** A condition on the issue of the context ("issue"); false when there is none. */
public abstract class AbstractIssueCondition extends AbstractWebCondition {
    public boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper) {
        Object issue = jiraHelper == null || jiraHelper.getContextParams() == null ? null : jiraHelper.getContextParams().get("issue");
        return issue instanceof Issue && shouldDisplay(user == null ? null : user.getDirectoryUser(), (Issue) issue, jiraHelper);
    }

    public abstract boolean shouldDisplay(User user, Issue issue, JiraHelper jiraHelper);
}
