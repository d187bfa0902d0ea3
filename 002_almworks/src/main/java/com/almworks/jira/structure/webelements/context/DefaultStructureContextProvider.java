/*
 * Supplies the default structure to a web panel, ignoring the page context entirely.
 */
package com.almworks.jira.structure.webelements.context;

import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;

public class DefaultStructureContextProvider extends StructureContextProvider {
  public DefaultStructureContextProvider(StructureConfiguration configuration, StructureManager structureManager) {
    super(configuration, structureManager);
  }

  @Override
  protected long getStructureId(JiraHelper jiraHelper) {
    // Passing null instead of a project asks the configuration for the default that is not tied to
    // any project.
    return myConfiguration.getDefaultStructureId(null);
  }
}
