/*
 * Web-fragment condition that shows an item only when the user's list of favorite structures is
 * non-empty, querying the injected favorites manager on each display check.
 */
package com.almworks.jira.structure.webelements.condition;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.structure.favorite.StructureFavoriteManager;
import com.almworks.structure.commons.webelements.condition.AbstractStructureCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;

/**
 * Display menu entry if user has at least one favorite.
 */
public class HasFavoriteStructuresCondition extends AbstractStructureCondition {
  private final StructureFavoriteManager myFavoriteManager;

  public HasFavoriteStructuresCondition(StructureFavoriteManager favoriteManager) {
    myFavoriteManager = favoriteManager;
  }

  @Override
  protected boolean shouldDisplaySafe(JiraHelper jiraHelper) {
    // The user comes from StructureAuth at call time, not from the JiraHelper argument, which is
    // ignored.
    return !myFavoriteManager.getFavorites(StructureAuth.getUser()).isEmpty();
  }
}
