/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.plugin.projectpanel.impl;

import com.atlassian.jira.plugin.projectpanel.ProjectTabPanelModuleDescriptor;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.security.JiraAuthenticationContext;

/** A tab of the project page; the host hands it its module descriptor (init) before it asks it for the tab. */
public abstract class AbstractProjectTabPanel {
    protected JiraAuthenticationContext authenticationContext;
    protected ProjectTabPanelModuleDescriptor descriptor;

    protected AbstractProjectTabPanel() {
    }

    protected AbstractProjectTabPanel(JiraAuthenticationContext authenticationContext) {
        this.authenticationContext = authenticationContext;
    }

    public void init(ProjectTabPanelModuleDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public abstract String getHtml(BrowseContext ctx);

    public abstract boolean showPanel(BrowseContext ctx);
}
