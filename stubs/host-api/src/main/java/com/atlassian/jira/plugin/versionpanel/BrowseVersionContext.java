/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.plugin.versionpanel;

import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.project.version.Version;

public interface BrowseVersionContext extends BrowseContext {
    Version getVersion();
}
