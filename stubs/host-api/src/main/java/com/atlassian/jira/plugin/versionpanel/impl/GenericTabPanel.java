/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.plugin.versionpanel.impl;

import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.plugin.versionpanel.BrowseVersionContext;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.plugin.versionpanel.VersionTabPanelModuleDescriptor;
import java.util.HashMap;
import java.util.Map;

/** A tab of the version page, drawn from its module's "view" template with the parameters made here; the host hands it its module descriptor (init) first. */
public abstract class GenericTabPanel {
    protected final JiraAuthenticationContext authenticationContext;
    protected final SearchProvider searchProvider;

    protected GenericTabPanel(JiraAuthenticationContext authenticationContext, SearchProvider searchProvider) {
        this.authenticationContext = authenticationContext;
        this.searchProvider = searchProvider;
    }

    protected VersionTabPanelModuleDescriptor descriptor;

    public void init(VersionTabPanelModuleDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public String getHtml(BrowseVersionContext ctx) {
        return descriptor.getHtml("view", createVelocityParams(ctx));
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
