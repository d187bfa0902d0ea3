/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.plugin.versionpanel.impl;

import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.plugin.versionpanel.BrowseVersionContext;
import com.atlassian.jira.security.JiraAuthenticationContext;
import java.util.HashMap;
import java.util.Map;

/** A tab of the version page, drawn from a template with the parameters made here. */
public abstract class GenericTabPanel {
    protected final JiraAuthenticationContext authenticationContext;
    protected final SearchProvider searchProvider;

    protected GenericTabPanel(JiraAuthenticationContext authenticationContext, SearchProvider searchProvider) {
        this.authenticationContext = authenticationContext;
        this.searchProvider = searchProvider;
    }

    protected Map<String, Object> createVelocityParams(BrowseVersionContext ctx) {
        Map<String, Object> params = new HashMap<>(ctx.createParameterMap());
        params.put("version", ctx.getVersion());
        return params;
    }

    public boolean showPanel(BrowseVersionContext ctx) {
        return true;
    }
}
