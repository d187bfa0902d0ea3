/*
 * Gives the base StructureContextProvider the id of the current structure for this request, when
 * the user may view it, and 0 otherwise.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.api.StructureConfiguration;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;

public class CurrentStructureContextProvider extends StructureContextProvider {
  public CurrentStructureContextProvider(StructureConfiguration configuration, StructureManager structureManager) {
    super(configuration, structureManager);
  }

  protected long getStructureId(User user, JiraHelper jiraHelper) {
    // Without a helper there is no request to read, so 0 is returned.
    if (jiraHelper == null)
      return 0L;

    Long id = Util.getViewableCurrentStructure(jiraHelper.getRequest(), user, myStructureManager);
    // A null id, meaning no viewable current structure, is unboxed to 0.
    return id == null ? 0 : id;
  }
}
