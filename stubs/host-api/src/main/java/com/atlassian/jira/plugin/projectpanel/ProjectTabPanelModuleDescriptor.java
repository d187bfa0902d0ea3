/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.plugin.projectpanel;

import java.util.Map;

/** A project-tabpanel module of a plug-in: renders its velocity resources. */
public interface ProjectTabPanelModuleDescriptor {
    String getHtml(String resourceName, Map<String, ?> startingParams);
}
