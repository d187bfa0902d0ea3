/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.plugin.componentpanel;

import java.util.Map;

/** A component-tabpanel module of a plug-in: renders its velocity resources. */
public interface ComponentTabPanelModuleDescriptor {
    String getHtml(String resourceName, Map<String, ?> startingParams);
}
