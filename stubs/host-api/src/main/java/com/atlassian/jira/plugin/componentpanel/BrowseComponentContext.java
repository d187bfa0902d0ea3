/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.plugin.componentpanel;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.project.browse.BrowseContext;

public interface BrowseComponentContext extends BrowseContext {
    ProjectComponent getComponent();
}
