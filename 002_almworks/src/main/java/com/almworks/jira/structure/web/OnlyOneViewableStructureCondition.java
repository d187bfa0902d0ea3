/*
 * Condition that shows its fragment only when the structure manager returns a single viewable
 * structure id for the user.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.api.StructureManager;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;

public class OnlyOneViewableStructureCondition extends AbstractStructureCondition {
  private final StructureManager myStructureManager;

  public OnlyOneViewableStructureCondition(StructureManager structureManager) {
    myStructureManager = structureManager;
  }

  @Override
  public boolean shouldDisplaySafe(User user, JiraHelper jiraHelper) {
    // A null id hides the fragment.
    Long id = myStructureManager.getSingleViewableStructureId(user);
    return id != null;
  }
}
