/*
 * Web-fragment condition that shows its item when a default structure that is not archived is
 * viewable by the user. With forCurrentProject, the default of the helper's project is used
 * instead, and that project must exist and be enabled. differentFromSystemDefault then also hides
 * the item when the project default equals the system-wide one.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.StructureConfiguration;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.plugin.PluginParseException;

import java.util.Map;

public class HasViewableDefaultStructureCondition extends AbstractStructureCondition {
  private final StructureConfiguration myConfiguration;
  private final StructureManager myStructureManager;
  private boolean myDifferentFromSystemDefault;
  private boolean myForCurrentProject;


  public HasViewableDefaultStructureCondition(StructureConfiguration configuration, StructureManager structureManager) {
    myConfiguration = configuration;
    myStructureManager = structureManager;
  }

  @Override
  public void init(Map params) throws PluginParseException {
    super.init(params);
    if (params != null) {
      myForCurrentProject = "true".equals(params.get("forCurrentProject"));
      myDifferentFromSystemDefault = "true".equals(params.get("differentFromSystemDefault"));
    }
  }

  @Override
  public boolean shouldDisplaySafe(User user, JiraHelper jiraHelper) {
    final Long id;
    if (myForCurrentProject) {
      if (jiraHelper == null)
        return false;
      Project project = jiraHelper.getProjectObject();
      if (project == null)
        return false;
      if (!myConfiguration.isProjectEnabled(project))
        return false;
      id = getDefaultUnarchivedStructureId(project);
      if (myDifferentFromSystemDefault) {
        Long systemDefault = getDefaultUnarchivedStructureId(null);
        if (Util.equals(id, systemDefault)) {
          return false;
        }
      }
    } else {
      id = getDefaultUnarchivedStructureId(null);
    }
    return myStructureManager.isAccessible(id, user, PermissionLevel.VIEW, false);
  }

  /**
   * Returns null when the default structure is archived. If the archive check throws
   * StructureException, the id is still returned and left to the access check.
   */
  private Long getDefaultUnarchivedStructureId(Project project) {
    long id = myConfiguration.getDefaultStructureId(project);
    try {
      if (myStructureManager.isArchived(id))
        return null;
    } catch (StructureException e) {
      // no structure
    }
    return id;
  }
}
