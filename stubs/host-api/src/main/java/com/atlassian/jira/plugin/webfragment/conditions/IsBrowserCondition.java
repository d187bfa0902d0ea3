/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.plugin.webfragment.conditions;

import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

/** Shown only to a web browser: the request says who its user agent is. */
public class IsBrowserCondition extends AbstractWebCondition {
    public boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper) {
        return jiraHelper != null && jiraHelper.getRequest() != null && jiraHelper.getRequest().getHeader("User-Agent") != null;
    }
}
