/*
 * Caches PermissionCalculator results in four concurrent maps whose string keys combine a
 * structure id, a permission key or a fixed prefix with the user key. Every cached lookup calls
 * maybeClear first, so stale entries expire together. View permission levels bypass the cache.
 * clearPermissions sends a cluster action bound to the superclass clear. clearUserCaches empties
 * the maps directly on this node.
 */
package com.almworks.jira.structure.permissions;

import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.StructureAppPermission;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.cache.AbstractShortTermCache;
import com.almworks.jira.structure.cluster.ClusterAction;
import com.almworks.jira.structure.cluster.StructureMessagingService;
import com.almworks.jira.structure.structure.ImmutableStructureBean;
import com.atlassian.jira.user.ApplicationUser;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Short-term per-user cache in front of {@link PermissionCalculator}: every lookup first drops the whole cache when
 * it is older than the expiration period; {@link #clearPermissions} drops it on every node of the cluster.
 */
public class PermissionsCache extends AbstractShortTermCache implements PermissionsAccessor {
  private final PermissionCalculator myCalculator;

  /**
   * Keyed "structureId/userKey". For example, structure 10 gives "10/" followed by the user key,
   * and "10/" for an anonymous user.
   */
  private final ConcurrentMap<String, PermissionLevel> myLevelCache = new ConcurrentHashMap<>();
  /**
   * Shared by two kinds of entry: availability under "available/userKey" and app permissions under
   * "permissionKey/userKey".
   */
  private final ConcurrentMap<String, Boolean> myAllowedCache = new ConcurrentHashMap<>();
  private final ConcurrentMap<String, Boolean> myCreateIssueAllowedInEnabledProject = new ConcurrentHashMap<>();
  private final ConcurrentMap<String, Long> mySingleViewableStructureId = new ConcurrentHashMap<>();

  private final ClusterAction myClearPermissionCaches;

  public PermissionsCache(PermissionCalculator calculator, StructureMessagingService messagingService) {
    myCalculator = calculator;
    myClearPermissionCaches = new ClusterAction(messagingService, "clearPermissionCaches", this::clear);
  }

  @Override
  @NotNull
  public PermissionLevel getPermissionLevel(@Nullable ImmutableStructureBean structure, @Nullable ApplicationUser user,
    @NotNull PermissionsStructureAccessor accessor)
  {
    // A null structure returns NONE before maybeClear runs and without touching the map.
    if (structure == null) return PermissionLevel.NONE;
    maybeClear();
    // concurrent misses may both compute; they store the same level
    return myLevelCache.computeIfAbsent(structure.getId() + "/" + getUserKey(user),
      k -> myCalculator.getPermission(structure, user, accessor));
  }

  @Override
  public boolean isCreateIssueAllowedInEnabledProject(@Nullable ApplicationUser user) {
    return checkAndCache(getUserKey(user), myCreateIssueAllowedInEnabledProject,
      () -> myCalculator.isCreateIssueAllowedInEnabledProject(user));
  }

  @Override
  @Nullable
  public Long getSingleViewableStructureId(@Nullable ApplicationUser user, @NotNull PermissionsStructureAccessor accessor) {
    maybeClear();
    // "no single structure" is cached as 0
    long r = mySingleViewableStructureId.computeIfAbsent(getUserKey(user),
      k -> myCalculator.getSingleViewableStructureId(user, accessor));
    // Maps the cached long back to the interface's contract: 0, or any negative value, becomes
    // null, while 42 stays 42.
    return r <= 0 ? null : r;
  }

  @Override
  @NotNull
  public PermissionLevel getViewPermissionLevel(@Nullable StructureViewBean view, @Nullable ApplicationUser user) {
    // view permissions are not cached
    return myCalculator.getViewPermission(view, user);
  }

  public boolean isStructureAvailableToUser(@Nullable ApplicationUser user) {
    return checkAndCache("available/" + getUserKey(user), myAllowedCache, () -> myCalculator.isStructureAvailable(user));
  }

  public boolean isAllowed(@NotNull StructureAppPermission permission, @Nullable ApplicationUser user) {
    return checkAndCache(permission.getKey() + "/" + getUserKey(user), myAllowedCache,
      () -> myCalculator.isAllowed(permission, user));
  }

  /**
   * The read and the store are separate steps, not one atomic step. Two threads that miss at the
   * same time both run the check and both store their result.
   */
  private boolean checkAndCache(String key, ConcurrentMap<String, Boolean> cache, Supplier<Boolean> check) {
    maybeClear();
    Boolean cached = cache.get(key);
    if (cached != null) return cached;
    boolean r = check.get();
    cache.put(key, r);
    return r;
  }

  /**
   * Anonymous users and users without a key share "".
   */
  @NotNull
  private static String getUserKey(@Nullable ApplicationUser user) {
    // Anonymous users and users with a null key share the empty key, so they share every cached
    // entry.
    String userKey = user == null ? null : user.getKey();
    return userKey == null ? "" : userKey;
  }

  /** The key under which per-user filter caches are kept: the user's key, or one key for all when security is overridden. */
  @NotNull
  public static String getFilterCacheKey(@Nullable ApplicationUser user, boolean overrideSecurity) {
    return getFilterCacheKey(getUserKey(user), overrideSecurity);
  }

  @NotNull
  public static String getFilterCacheKey(@Nullable String userKey, boolean overrideSecurity) {
    // With overrideSecurity, every user gets the same key, whatever their user key is.
    if (overrideSecurity) return " --- ";
    return userKey == null ? "" : userKey;
  }

  @Override
  protected void doClear() {
    myLevelCache.clear();
    myAllowedCache.clear();
    myCreateIssueAllowedInEnabledProject.clear();
    mySingleViewableStructureId.clear();
  }

  @Override
  public void clearPermissions() {
    // Unlike clearUserCaches, this goes through the messaging service as a named cluster action.
    myClearPermissionCaches.execute();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    // Empties all four maps for every user, not only the given user's entries, and does so only on
    // this node.
    doClear();
  }
}
