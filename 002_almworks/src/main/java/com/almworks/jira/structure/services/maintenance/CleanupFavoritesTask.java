/*
 * Removes favorite entries whose user or structure no longer exists, but only when the favorite
 * manager is an AOBasedFavoriteManager. With any other implementation run does nothing and returns
 * false; otherwise it returns what the removal call reports.
 */
package com.almworks.jira.structure.services.maintenance;

import com.almworks.jira.structure.api2g.StructureFavoriteManager;
import com.almworks.jira.structure.services2g.AOBasedFavoriteManager;

class CleanupFavoritesTask implements StructureMaintenanceTask {
  static final String KEY = "cleanupFavorites";
  private final StructureFavoriteManager myFavoriteManager;

  public CleanupFavoritesTask(StructureFavoriteManager favoriteManager) {
    myFavoriteManager = favoriteManager;
  }

  public String toString() {
    return "cleanup favorites task";
  }

  public boolean run() throws Exception {
    if (myFavoriteManager instanceof AOBasedFavoriteManager) {
      AOBasedFavoriteManager aoFavoriteManager = (AOBasedFavoriteManager) myFavoriteManager;
      return aoFavoriteManager.removeNonexistentUsersAndStructures();
    }
    return false;
  }
}
