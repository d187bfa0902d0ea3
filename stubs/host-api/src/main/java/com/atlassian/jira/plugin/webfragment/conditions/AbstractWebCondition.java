/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.plugin.webfragment.conditions;

import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** A web-fragment condition asked with the user ("user") and a helper ("helper", else made of "request"/"project") of the context. */
public abstract class AbstractWebCondition implements Condition {
    public void init(Map<String, String> params) throws PluginParseException {
    }

    public boolean shouldDisplay(Map<String, Object> context) {
        Object helper = context.get("helper");
        JiraHelper jiraHelper = helper instanceof JiraHelper ? (JiraHelper) helper
            : new JiraHelper((HttpServletRequest) context.get("request"), (Project) context.get("project"), context);
        return shouldDisplay((ApplicationUser) context.get("user"), jiraHelper);
    }

    public abstract boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper);
}
