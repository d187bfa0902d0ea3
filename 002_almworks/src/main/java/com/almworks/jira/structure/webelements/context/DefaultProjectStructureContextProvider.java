/*
 * Picks the structure for a web panel from the project of the current page, asking the
 * configuration for that project's default structure id.
 */
package com.almworks.jira.structure.webelements.context;

import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;

public class DefaultProjectStructureContextProvider extends StructureContextProvider {
  public DefaultProjectStructureContextProvider(StructureConfiguration configuration, StructureManager structureManager) {
    super(configuration, structureManager);
  }

  protected long getStructureId(JiraHelper jiraHelper) {
    // A null helper or a page without a project yields 0, which the base class replaces with the
    // default that is not tied to a project.
    if (jiraHelper == null)
      return 0;

    Project project = jiraHelper.getProject();
    if (project == null)
      return 0;

    return myConfiguration.getDefaultStructureId(project);
  }
}
