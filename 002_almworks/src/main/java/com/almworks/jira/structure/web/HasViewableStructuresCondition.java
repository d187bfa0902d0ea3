/*
 * Web-fragment condition that shows its item when the structure manager reports at least one
 * structure the user may view. The JIRA helper is ignored.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.StructureManager;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;

public class HasViewableStructuresCondition extends AbstractStructureCondition {
  private final StructureManager myStructureManager;

  public HasViewableStructuresCondition(StructureManager structureManager) {
    myStructureManager = structureManager;
  }

  @Override
  protected boolean shouldDisplaySafe(User user, JiraHelper jiraHelper) {
    return myStructureManager.hasStructuresForUser(user, PermissionLevel.VIEW, false);
  }
}
