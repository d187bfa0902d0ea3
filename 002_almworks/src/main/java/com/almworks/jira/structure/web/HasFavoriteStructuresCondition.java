/*
 * Web-fragment condition that shows its item only when the user has at least one favorite
 * structure. The JIRA helper argument is not consulted.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.api.StructureFavoriteManager;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;

public class HasFavoriteStructuresCondition extends AbstractStructureCondition {
  private final StructureFavoriteManager myFavoriteManager;

  public HasFavoriteStructuresCondition(StructureFavoriteManager favoriteManager) {
    myFavoriteManager = favoriteManager;
  }

  @Override
  protected boolean shouldDisplaySafe(User user, JiraHelper jiraHelper) {
    return !myFavoriteManager.getFavorites(user).isEmpty();
  }
}
