/*
 * Clears Structure caches either on this node or, through two named ClusterAction objects built on
 * the messaging service, on all nodes. The local methods call CacheUtil directly, while the
 * OnAllNodes methods call execute on the matching ClusterAction. The local callbacks of those
 * actions are CacheUtil.clearAllStructureCaches and clearUserStructureCachesLocalAction. Per-user
 * clearing passes a user key rather than a user object, and the key is resolved back to a user
 * before clearing.
 */
package com.almworks.jira.structure.cache;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.cache.StructureCacheHelper;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.cluster.ClusterAction;
import com.almworks.jira.structure.cluster.StructureMessagingService;
import com.almworks.jira.structure.lifecycle.CacheUtil;
import com.atlassian.jira.user.ApplicationUser;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusteredStructureCacheHelper implements StructureCacheHelper {
  private static final Logger logger = LoggerFactory.getLogger(ClusteredStructureCacheHelper.class);

  @NotNull
  private final ClusterAction myClearAllStructureCachesClusterAction;
  @NotNull
  private final ClusterAction myClearUserStructureCachesClusterAction;

  public ClusteredStructureCacheHelper(@NotNull StructureMessagingService messagingService) {
    myClearAllStructureCachesClusterAction = new ClusterAction(messagingService, "clearAllStructureCaches",
            CacheUtil::clearAllStructureCaches);
    // The cast gives the method reference the target type Consumer<String>, so the action receives
    // the user key as a String.
    myClearUserStructureCachesClusterAction = new ClusterAction(messagingService, "clearUserStructureCaches",
            (Consumer<String>) this::clearUserStructureCachesLocalAction);
  }

  /**
   * A null key, or a key that resolves to no user, clears nothing and logs nothing.
   */
  private void clearUserStructureCachesLocalAction(@Nullable String userKey) {
    if (userKey != null) {
      ApplicationUser user = StructureUtil.getUserByKey(userKey);
      if (user != null) {
        clearUserStructureCaches(user);
      }
    }
  }

  @Override
  public void clearAllStructureCachesOnAllNodes() {
    myClearAllStructureCachesClusterAction.execute();
  }

  @Override
  public void clearUserStructureCachesOnAllNodes(@NotNull String userKey) {
    myClearUserStructureCachesClusterAction.execute(userKey);
  }

  @Override
  public void clearAllStructureCaches() {
    CacheUtil.clearAllStructureCaches();
  }

  @Override
  public void clearCurrentUserStructureCaches() {
    ApplicationUser user = StructureAuth.getUser();
    if (user != null) {
      clearUserStructureCaches(user);
    } else {
      // With no current user there is nobody to clear for, so only an info line is logged.
      logger.info("Not clearing caches for anonymous");
    }
  }

  @Override
  public void clearUserStructureCaches(@NotNull ApplicationUser user) {
    CacheUtil.clearUserStructureCaches(user);
  }

}
