/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.plugin.webfragment.contextproviders;

import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.web.ContextProvider;
import java.util.Map;

/** A context provider that gets the user and the helper of the page from the context. */
public abstract class AbstractJiraContextProvider implements ContextProvider {
    public void init(Map<String, String> params) {
    }

    public abstract Map getContextMap(ApplicationUser user, JiraHelper jiraHelper);

    @SuppressWarnings("unchecked")
    public Map<String, Object> getContextMap(Map<String, Object> context) {
        ApplicationUser user = (ApplicationUser) context.get("user");
        JiraHelper helper = (JiraHelper) context.get("helper");
        return getContextMap(user, helper);
    }
}
