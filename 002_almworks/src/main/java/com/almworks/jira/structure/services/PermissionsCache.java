/*
 * Sits in front of PermissionCalculator and memoises its answers in concurrent maps. Most maps are
 * keyed by user key; access levels are keyed by structure id plus user key. Each cached lookup
 * first calls maybeClear, then returns the stored value or computes, stores and returns it. View
 * permission levels are not cached. clearPermissions runs a cluster action whose task empties the
 * maps through clear.
 */
package com.almworks.jira.structure.services;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.services2g.ImmutableStructureBean;
import com.almworks.jira.structure.services2g.PermissionsStructureAccessor;
import com.almworks.jira.structure.util.JiraUsers;
import com.almworks.jira.structure.util.StructureUtil;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.Function;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PermissionsCache extends AbstractShortTermCache implements PermissionsAccessor {
  private static final int USERS_TIMES_STRUCTURES_INITIAL_SIZE = 2000;
  private static final int USERS_INITIAL_SIZE = 1000;
  private static final int CONCURRENCY_LEVEL = 200;

  private final PermissionCalculator myCalculator;

  /**
   * Keyed by structure id plus user key, so each user's level for each structure is stored
   * separately.
   */
  private final ConcurrentMap<PermissionLevelKey, PermissionLevel> myLevelCache =
    new ConcurrentHashMap<PermissionLevelKey, PermissionLevel>(USERS_TIMES_STRUCTURES_INITIAL_SIZE,
      0.75f, CONCURRENCY_LEVEL);
  private final ConcurrentMap<String, Boolean> myAvailableCache =
    new ConcurrentHashMap<String, Boolean>(USERS_INITIAL_SIZE, 0.75f, CONCURRENCY_LEVEL);

  private final ConcurrentMap<String, Boolean> myCreatableCache =
    new ConcurrentHashMap<String, Boolean>(USERS_INITIAL_SIZE, 0.75f, CONCURRENCY_LEVEL);

  private final ConcurrentMap<String, Boolean> mySynchronizationAllowedCache =
    new ConcurrentHashMap<String, Boolean>(USERS_INITIAL_SIZE, 0.75f, CONCURRENCY_LEVEL);

  private final ConcurrentMap<String, Boolean> myAutomationAccessAllowedCache =
    new ConcurrentHashMap<String, Boolean>(USERS_INITIAL_SIZE, 0.75f, CONCURRENCY_LEVEL);

  private final ConcurrentMap<String, Boolean> myCreateIssueAllowedInEnabledProject =
    new ConcurrentHashMap<String, Boolean>(USERS_INITIAL_SIZE, 0.75f, CONCURRENCY_LEVEL);

  /**
   * Stores the raw long, including values of 0 or less, so a "none" answer is cached too and the
   * calculator is not asked again.
   */
  private final ConcurrentMap<String, Long> mySingleViewableStructureId =
    new ConcurrentHashMap<String, Long>(USERS_INITIAL_SIZE, 0.75f, CONCURRENCY_LEVEL);

  private final ClusterAction clearPermissionCaches;

  public PermissionsCache(PermissionCalculator calculator, StructureMessagingService messagingService) {
    myCalculator = calculator;
    // The cluster action named "clearPermissionCaches" runs clear() when executed.
    clearPermissionCaches = new ClusterAction(messagingService, "clearPermissionCaches", new Runnable() {
      @Override
      public void run() {
        clear();
      }
    });
  }

  @Override
  @NotNull
  public PermissionLevel getPermissionLevel(@Nullable ImmutableStructureBean structure, @Nullable ApplicationUser user,
    @NotNull PermissionsStructureAccessor accessor)
  {
    // A null structure gets NONE without touching the cache.
    if (structure == null) {
      return PermissionLevel.NONE;
    }
    maybeClear();
    PermissionLevelKey key = new PermissionLevelKey(structure.getId(), getUserKey(user));
    PermissionLevel r = myLevelCache.get(key);
    // Get then put is not atomic, so two threads may both compute the level; the later put wins.
    if (r == null) {
      r = (myCalculator.getPermission(structure, user, accessor));
      myLevelCache.put(key, r);
    }
    return r;
  }

  @Override
  public boolean isCreateIssueAllowedInEnabledProject(ApplicationUser user) {
    return checkAndCache(user, myCreateIssueAllowedInEnabledProject, new Function<ApplicationUser, Boolean>() {
      @Override
      public Boolean get(ApplicationUser user) {
        return myCalculator.isCreateIssueAllowedInEnabledProject(user);
      }
    });
  }

  @Override
  public Long getSingleViewableStructureId(ApplicationUser user, PermissionsStructureAccessor accessor) {
    maybeClear();
    String userKey = getUserKey(user);
    Long cached = mySingleViewableStructureId.get(userKey);
    // For example, if the calculator returned 0, then 0 was stored and every call, first or
    // cached, answers null.
    if (cached != null)
      return cached <= 0 ? null : cached;

    long r = myCalculator.getSingleViewableStructureId(user, accessor);
    mySingleViewableStructureId.put(userKey, r);
    return r <= 0 ? null : r;
  }

  @Override
  @NotNull
  public PermissionLevel getViewPermissionLevel(StructureViewBean view, ApplicationUser user) {
    // Computed on every call, not cached.
    return myCalculator.getViewPermission(view, user);
  }

  @NotNull
  private static String getUserKey(ApplicationUser user) {
    // A null user and a user with a null key both map to "", so they share cache entries.
    String userKey = user == null ? "" : user.getKey();
    if (userKey == null)
      userKey = "";
    return userKey;
  }

  public boolean isStructureAvailableToUser(ApplicationUser user) {
    maybeClear();

    // This map uses JiraUsers.getKeyFor through StructureUtil.nn rather than getUserKey.
    String userKey = StructureUtil.nn(JiraUsers.getKeyFor(user));

    Boolean cached = myAvailableCache.get(userKey);
    if (cached != null)
      return cached;

    boolean r = myCalculator.isStructureAvailable(user);
    myAvailableCache.put(userKey, r);

    return r;
  }

  public boolean isStructureCreationAllowed(ApplicationUser user) {
    return checkAndCache(user, myCreatableCache, new Function<ApplicationUser, Boolean>() {
      @Override
      public Boolean get(ApplicationUser user) {
        return myCalculator.isStructureCreationAllowed(user);
      }
    });
  }

  public boolean isSynchronizationAllowed(ApplicationUser user) {
    return checkAndCache(user, mySynchronizationAllowedCache, new Function<ApplicationUser, Boolean>() {
      @Override
      public Boolean get(ApplicationUser user) {
        return myCalculator.isSynchronizersConfigureAllowed(user);
      }
    });
  }

  public boolean isAutomationAccessAllowed(ApplicationUser user) {
    return checkAndCache(user, myAutomationAccessAllowedCache, new Function<ApplicationUser, Boolean>() {
      @Override
      public Boolean get(ApplicationUser user) {
        return myCalculator.isAutomationAccessAllowed(user);
      }
    });
  }

  /**
   * The shared pattern behind the boolean caches: maybeClear, look up by user key, and on a miss
   * run the check and store its result.
   */
  private boolean checkAndCache(ApplicationUser user, ConcurrentMap<String, Boolean> cache, Function<ApplicationUser, Boolean> check) {
    maybeClear();

    String userKey = getUserKey(user);
    Boolean cached = cache.get(userKey);
    if (cached != null)
      return cached;

    boolean r = check.get(user);
    cache.put(userKey, r);

    return r;
  }

  @NotNull
  public static String getFilterCacheKey(ApplicationUser user, boolean overrideSecurity) {
    // With security overridden, every user shares one fixed key; otherwise the key is the user's
    // key as given by getUserKey.
    if (overrideSecurity) {
      return " --- ";
    }
    return getUserKey(user);
  }

  @Override
  protected void doClear() {
    myLevelCache.clear();
    myAvailableCache.clear();
    myCreatableCache.clear();
    mySynchronizationAllowedCache.clear();
    myCreateIssueAllowedInEnabledProject.clear();
    mySingleViewableStructureId.clear();
    myAutomationAccessAllowedCache.clear();
  }

  @Override
  public void clearPermissions() {
    clearPermissionCaches.execute();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    doClear();
  }

  /**
   * Value key for the level cache; equals and hashCode both use structure id and user key, so
   * equal pairs hit the same entry.
   */
  private static class PermissionLevelKey {
    private final long myStructure;
    private final String myUserKey;

    private PermissionLevelKey(long structure, String userKey) {
      myUserKey = userKey;
      myStructure = structure;
    }

    public String getUserKey() {
      return myUserKey;
    }

    public long getStructure() {
      return myStructure;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      PermissionLevelKey that = (PermissionLevelKey) o;
      if (myStructure != that.myStructure) {
        return false;
      }
      if (myUserKey != null ? !myUserKey.equals(that.myUserKey) : that.myUserKey != null) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = myUserKey != null ? myUserKey.hashCode() : 0;
      // Folds the long id into an int. For example, structure 5 with user key "" gives 31*0 + 5 =
      // 5.
      result = 31 * result + (int) (myStructure ^ (myStructure >>> 32));
      return result;
    }

    @Override
    public String toString() {
      return "(" + myStructure + "," + myUserKey + ")";
    }
  }
}
