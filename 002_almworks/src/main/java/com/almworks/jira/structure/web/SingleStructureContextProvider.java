/*
 * Context provider that picks the one structure viewable by the user through
 * getSingleViewableStructureId; the rest of the context building is left to
 * StructureContextProvider.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.api.StructureConfiguration;
import com.almworks.jira.structure.api.StructureManager;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;

public class SingleStructureContextProvider extends StructureContextProvider {
  public SingleStructureContextProvider(StructureConfiguration configuration, StructureManager structureManager) {
    super(configuration, structureManager);
  }

  @Override
  protected long getStructureId(User user, JiraHelper jiraHelper) {
    Long id = myStructureManager.getSingleViewableStructureId(user);
    // A null id maps to 0 because the method returns a primitive long.
    return id == null ? 0 : id;
  }
}
