/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.plugin.versionpanel;

import java.util.Map;

/** A version-tabpanel module of a plug-in: renders its velocity resources. */
public interface VersionTabPanelModuleDescriptor {
    String getHtml(String resourceName, Map<String, ?> startingParams);
}
