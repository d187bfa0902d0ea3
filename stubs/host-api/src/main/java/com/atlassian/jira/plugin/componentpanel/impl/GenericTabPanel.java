/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.plugin.componentpanel.impl;

import com.atlassian.jira.plugin.componentpanel.BrowseComponentContext;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.jira.plugin.componentpanel.ComponentTabPanelModuleDescriptor;
import java.util.HashMap;
import java.util.Map;

/** A tab of the component page, drawn from its module's "view" template with the parameters made here; the host hands it its module descriptor (init) first. */
public abstract class GenericTabPanel {
    protected final ProjectManager projectManager;
    protected final JiraAuthenticationContext authenticationContext;
    protected final FieldVisibilityManager fieldVisibilityManager;

    protected GenericTabPanel(ProjectManager projectManager, JiraAuthenticationContext authenticationContext, FieldVisibilityManager fieldVisibilityManager) {
        this.projectManager = projectManager;
        this.authenticationContext = authenticationContext;
        this.fieldVisibilityManager = fieldVisibilityManager;
    }

    protected ComponentTabPanelModuleDescriptor descriptor;

    public void init(ComponentTabPanelModuleDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public String getHtml(BrowseComponentContext ctx) {
        return descriptor.getHtml("view", createVelocityParams(ctx));
    }

    protected Map<String, Object> createVelocityParams(BrowseComponentContext ctx) {
        Map<String, Object> params = new HashMap<>(ctx.createParameterMap());
        params.put("component", ctx.getComponent());
        return params;
    }

    public boolean showPanel(BrowseComponentContext ctx) {
        return true;
    }
}
