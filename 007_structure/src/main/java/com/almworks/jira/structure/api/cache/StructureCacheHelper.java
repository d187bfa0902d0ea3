package com.almworks.jira.structure.api.cache;

import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;

/**
 * Clears the caches of Structure's caching components, on this node or on all nodes of a cluster.
 */
public interface StructureCacheHelper {
  /**
   * The OnAllNodes variants reach every node of a cluster, and the user variant there names the
   * user by key rather than by an ApplicationUser object.
   */
  void clearAllStructureCachesOnAllNodes();

  void clearUserStructureCachesOnAllNodes(@NotNull String userKey);

  void clearAllStructureCaches();

  void clearCurrentUserStructureCaches();

  void clearUserStructureCaches(@NotNull ApplicationUser user);
}
