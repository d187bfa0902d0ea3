/*
 * Gives the base provider the default structure id configured for the helper's project, or 0 when
 * there is no helper or no project.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.api.StructureConfiguration;
import com.almworks.jira.structure.api.StructureManager;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;

public class DefaultProjectStructureContextProvider extends StructureContextProvider {
  public DefaultProjectStructureContextProvider(StructureConfiguration configuration, StructureManager structureManager) {
    super(configuration, structureManager);
  }

  protected long getStructureId(User user, JiraHelper jiraHelper) {
    if (jiraHelper == null)
      return 0L;

    Project project = jiraHelper.getProjectObject();
    // Pages with no project in context yield 0.
    if (project == null)
      return 0;

    // The per-project default comes from configuration.
    return myConfiguration.getDefaultStructureId(project);
  }
}
