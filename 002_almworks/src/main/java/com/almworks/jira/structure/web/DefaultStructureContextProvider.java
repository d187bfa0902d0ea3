/*
 * Always reports the configuration's default structure id for a null project to the base provider,
 * whatever the user or page.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.api.StructureConfiguration;
import com.almworks.jira.structure.api.StructureManager;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;

public class DefaultStructureContextProvider extends StructureContextProvider {
  public DefaultStructureContextProvider(StructureConfiguration configuration, StructureManager structureManager) {
    super(configuration, structureManager);
  }

  protected long getStructureId(User user, JiraHelper jiraHelper) {
    // Passing null asks configuration for the default that is not tied to any project.
    return myConfiguration.getDefaultStructureId(null);
  }
}
