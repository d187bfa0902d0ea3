/*
 * Removes favorites that point at users or structures that no longer exist. This works only when
 * the favorite manager is the AO-based implementation. With any other manager, run() does nothing
 * and reports false.
 */
package com.almworks.jira.structure.maintenance;

import com.almworks.jira.structure.api.structure.favorite.StructureFavoriteManager;
import com.almworks.jira.structure.structure.favorite.AOBasedFavoriteManager;

class CleanupFavoritesTask implements StructureMaintenanceTask {
  static final String KEY = "cleanupFavorites";

  private final StructureFavoriteManager myFavoriteManager;

  public CleanupFavoritesTask(StructureFavoriteManager favoriteManager) {
    myFavoriteManager = favoriteManager;
  }

  @Override
  public String toString() {
    return "cleanup favorites task";
  }

  @Override
  public boolean run() throws Exception {
    if (myFavoriteManager instanceof AOBasedFavoriteManager) {
      AOBasedFavoriteManager aoFavoriteManager = (AOBasedFavoriteManager) myFavoriteManager;
      return aoFavoriteManager.removeNonexistentUsersAndStructures();
    }
    return false;
  }
}
