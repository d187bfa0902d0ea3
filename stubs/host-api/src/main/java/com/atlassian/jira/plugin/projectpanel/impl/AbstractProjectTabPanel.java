/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.plugin.projectpanel.impl;

import com.atlassian.jira.project.browse.BrowseContext;

/** A tab of the project page. */
public abstract class AbstractProjectTabPanel {
    protected AbstractProjectTabPanel() {
    }

    public abstract String getHtml(BrowseContext ctx);

    public abstract boolean showPanel(BrowseContext ctx);
}
