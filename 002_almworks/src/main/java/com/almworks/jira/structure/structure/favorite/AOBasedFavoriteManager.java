/*
 * Keeps each user's favorite structures as rows of a user key and a structure id in an Active
 * Objects table, and treats a structure's popularity as the number of rows naming it. Two caches
 * sit in front of the table: favorite id sets by user key and popularity counts by structure id,
 * filled by the inner loader classes on a miss. Every write path changes rows first and then
 * invalidates the affected cache entries, so the next read reloads from the table. Reads that fail
 * to load are logged and fall back to an empty set or zero, so callers never see a load error.
 */
package com.almworks.jira.structure.structure.favorite;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntegersUtils;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongListSet;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.func.IntFunctions;
import com.almworks.integers.func.IntIntProcedure;
import com.almworks.integers.func.IntIntToInt;
import com.almworks.jira.structure.anonymize.StructureAnonymizeEntity;
import com.almworks.jira.structure.anonymize.StructureUserAnonymizationHandler;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.structure.favorite.StructureFavoriteManager;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.db.FavoriteStructuresAO;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.SimpleErrorCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AOBasedFavoriteManager extends LifecycleAwareComponent implements StructureFavoriteManager, CachingComponent,
    StructureUserAnonymizationHandler
{
  private static final Logger logger = LoggerFactory.getLogger(AOBasedFavoriteManager.class);
  private final AOHelper myAO;
  private final StructurePluginHelper myHelper;
  private final StructureManager myStructureManager;
  private final UserManager myUserManager;
  /**
   * Keyed by user key and filled by FavoritesIO; holds sorted, duplicate-free id sets.
   */
  private final Cache<String, LongSet> myFavoritesCache;
  /**
   * Keyed by structure id and filled by PopularityIO; a row added or removed for any user changes
   * the count, so writes must invalidate it too.
   */
  private final Cache<Long, Integer> myPopularityCache;

  /**
   * Maps a structure to its popularity for filterByPopularity; null maps to Integer.MIN_VALUE, so
   * a null entry passes the filter only when minPopularity is Integer.MIN_VALUE.
   */
  private final La<Structure, Integer> myStructurePopularityLa = new La<Structure, Integer>() {
    @Override
    public Integer la(Structure input) {
      if (input == null) {
        return Integer.MIN_VALUE;
      }
      return getPopularity0(input.getId());
    }
  };

  public AOBasedFavoriteManager(AOHelper ao, StructureManager structureManager, StructurePluginHelper helper,
      SyncToolsFactory syncToolsFactory, UserManager userManager)
  {
    myUserManager = userManager;
    myAO = ao;
    myStructureManager = structureManager;
    myHelper = helper;
    // Both caches share the same slowly expiring settings, whose timeout is read under the given
    // property key.
    CommonCacheSettings settings = CommonCacheSettings.slowlyExpiring("structure.favorites.cache.timeout");
    FavoritesIO favoritesIO = new FavoritesIO();
    myFavoritesCache = syncToolsFactory.getCache("favorites", settings, favoritesIO);
    PopularityIO popularityIO = new PopularityIO();
    myPopularityCache = syncToolsFactory.getCache("popularity", settings, popularityIO);
  }

  @Override
  public boolean isFavorite(@Nullable Long structureId, @Nullable ApplicationUser user)
  {
    check();
    if (user == null || structureId == null)
      return false;
    String userKey = user.getKey();
    if (userKey == null)
      return false;
    // A load failure yields an empty set here, so the answer is then false, not an error.
    LongSet ids = getFavorites0(userKey);
    return ids.contains(structureId);
  }

  @NotNull
  private LongSet getFavorites0(@NotNull String userKey) {
    try {
      return myFavoritesCache.get(userKey);
    } catch (Cache.LoadException e) {
      logger.warn("error getting favorites list for user " + userKey, e);
      return LongSet.EMPTY;
    }
  }

  @Override
  public void setFavorite(@Nullable Long structureId, @Nullable ApplicationUser user, boolean favorite) {
    check();
    if (null == user || null == structureId) return;
    String userKey = user.getKey();
    if (userKey == null)
      return;
    assert !userKey.isEmpty() : user;
    try {
      // Deleting any existing row first means a repeated favorite call leaves one row, not two,
      // and an unfavorite call needs no other step.
      myAO.delete(FavoriteStructuresAO.class, AOHelper.whereEq("C_STRUCTURE_ID", structureId),
        AOHelper.whereEq("C_USER_KEY", userKey));
      if (favorite) {
        DBParam userParam = new DBParam("C_USER_KEY", userKey);
        DBParam structureParam = new DBParam("C_STRUCTURE_ID", structureId);
        myAO.create(FavoriteStructuresAO.class, userParam, structureParam);
      }
    } finally {
      myFavoritesCache.invalidate(userKey);
      myPopularityCache.invalidate(structureId);
    }
  }

  @Override
  public int getPopularity(@Nullable Long structureId) {
    check();
    if (structureId == null) {
      return 0;
    }
    return getPopularity0(structureId);
  }

  private int getPopularity0(@NotNull Long structureId) {
    Integer popularity;
    try {
      popularity = myPopularityCache.get(structureId);
    } catch (Cache.LoadException e) {
      logger.warn("error loading popularity for structure " + structureId);
      popularity = 0;
    }
    // The result is never negative, and a failed load counts as zero.
    return Math.max(popularity, 0);
  }

  @Override
  @NotNull
  public List<Structure> getFavorites(@Nullable ApplicationUser user) {
    return getFavorites(user, false);
  }

  @Override
  @NotNull
  public List<Structure> getFavorites(@Nullable ApplicationUser user, boolean includeArchivedStructures) {
    check();
    if (null == user) {
      return Collections.emptyList();
    }
    String userKey = user.getKey();
    List<Structure> result = new ArrayList<Structure>();
    LongSet favorites = getFavorites0(userKey);
    // A structure that no longer exists or cannot be read at VIEW level throws StructureException
    // and is skipped, so the result can be shorter than the stored set.
    for (LongIterator li : favorites) {
      try {
        Structure s = myStructureManager.getStructure(li.value(), PermissionLevel.VIEW);
        if (!includeArchivedStructures && s.isArchived()) {
          continue;
        }
        result.add(s);
      } catch (StructureException ignored) {
      }
    }
    // Ordering comes from the helper's comparator for this user, not from the id order of the set.
    Collections.sort(result, myHelper.getStructureComparator(user));
    return result;
  }

  @Override
  @NotNull
  public Map<String, LongArray> getAllFavorites() {
    // A TreeMap keeps the user keys in sorted order; rows missing either value are skipped.
    final Map<String, LongArray> result = new TreeMap<String, LongArray>();
    myAO.stream(FavoriteStructuresAO.class, new EntityStreamCallback<FavoriteStructuresAO, Integer>() {
      @Override
      public void onRowRead(FavoriteStructuresAO ao) {
        final String userKey = ao.getUserKey();
        final Long structureId = ao.getStructureId();
        if (userKey == null || structureId == null) {
          return;
        }

        LongArray favorites = result.get(userKey);
        if (favorites == null) {
          favorites = new LongArray();
          result.put(userKey, favorites);
        }
        favorites.add(ao.getStructureId());
      }
    });
    for (LongArray favorites : result.values()) {
      // The table may hold repeated rows for one pair, and sortUnique drops them so each id
      // appears once per user, in ascending order.
      favorites.sortUnique();
    }
    return result;
  }

  @Override
  public void sortByPopularity(@Nullable final List<Structure> structures, @Nullable ApplicationUser user) {
    check();
    if (structures == null || structures.isEmpty()) {
      return;
    }
    // Popularity values are stored in a list parallel to structures so the comparator can read
    // them by index without reloading from the cache.
    final IntArray popularity = new IntArray(structures.size());
    for (Structure structure : structures) {
      // Null entries get a fixed placeholder, but the comparator orders nulls before it ever reads
      // popularity, so the placeholder never decides their position.
      int pop = structure == null ? 0xDEADBEEF : getPopularity0(structure.getId());
      popularity.add(pop);
    }
    IntIntToInt comparator = getComparator(user, structures, popularity);
    // Each swap moves both lists at once, keeping index i of popularity tied to index i of
    // structures throughout the sort.
    IntIntProcedure swapper = new IntIntProcedure() {
      public void invoke(int a, int b) {
        popularity.swap(a, b);
        StructureUtil.swap(structures, a, b);
      }
    };
    IntegersUtils.quicksort(structures.size(), comparator, swapper);
  }

  /**
   * Builds an index comparator for the in-place quicksort: nulls go last, higher popularity first,
   * and equal popularity falls back to the user's structure comparator.
   */
  private IntIntToInt getComparator(final ApplicationUser user, final List<Structure> structures, final IntArray popularity)
  {
    final Comparator<Structure> structureComparator = myHelper.getStructureComparator(user);
    final IntIntToInt popularityComparator = IntFunctions.comparator(popularity);
    return new IntIntToInt() {
      @Override
      public int invoke(int a, int b) {
        Structure o1 = structures.get(a);
        Structure o2 = structures.get(b);
        if (o1 == o2) {
          return 0;
        }
        if (o1 == null) {
          return 1;
        }
        if (o2 == null) {
          return -1;
        }
        // Passing b before a reverses the natural order, so with popularity 3 at a and 5 at b the
        // result is positive and b sorts first.
        int cmp = popularityComparator.invoke(b, a);
        return cmp == 0 ? structureComparator.compare(o1, o2) : cmp;
      }
    };
  }

  @Override
  @NotNull
  public List<Structure> filterByPopularity(@Nullable List<Structure> structures, final int minPopularity, final int maxPopularity) {
    check();
    if (structures == null) {
      return Collections.emptyList();
    }
    // The popularity mapping is applied first and this bounds check second; both bounds are
    // inclusive.
    La<Structure, Boolean> filter = new La<Integer, Boolean>() {
      @Override
      public Boolean la(Integer input) {
        return input != null && input >= minPopularity && input <= maxPopularity;
      }
    }.apply(myStructurePopularityLa);
    return filter.filter(structures);
  }

  /**
   * Deletes each row whose user no longer exists or whose structure id is not among all
   * structures; it returns true whether or not anything was removed.
   */
  public boolean removeNonexistentUsersAndStructures() {
    boolean updated = false;
    // One reused array holds the entity passed to the delete call, one row at a time.
    final FavoriteStructuresAO[] oneEntity = new FavoriteStructuresAO[1];
    LongSet structureIds = getAllStructureIds();
    for (FavoriteStructuresAO favoriteAO : myAO.find(FavoriteStructuresAO.class)) {
      String userKey = favoriteAO.getUserKey();
      Long structureId = favoriteAO.getStructureId();
      if (userExisting(userKey) && structureIds.contains(structureId)) {
        continue;
      }
      updated = true;
      oneEntity[0] = favoriteAO;
      myAO.delete(FavoriteStructuresAO.class, oneEntity);
      logger.info("removed entry with userKey = " + userKey + " and structureId = " + structureId);
    }
    // Caches are cleared wholesale only when a row was removed, since any user's set and any
    // structure's count may have changed.
    if (updated) {
      myFavoritesCache.invalidateAll();
      myPopularityCache.invalidateAll();
    }
    return true;
  }

  private LongSet getAllStructureIds() {
    // Structures are fetched at ADMIN level so the id set does not depend on what the current user
    // may view.
    List<Structure> allStructures = myStructureManager.getAllStructures(PermissionLevel.ADMIN, true);
    LongOpenHashSet structureIds = new LongOpenHashSet(allStructures.size());
    for (Structure structure : allStructures) {
      structureIds.add(structure.getId());
    }
    return structureIds;
  }

  private boolean userExisting(String userKey) {
    return myUserManager.isUserExisting(myUserManager.getUserByKey(userKey));
  }

  @Override
  public void clearCaches() {
    myFavoritesCache.invalidateAll();
    myPopularityCache.invalidateAll();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    clearUserCaches(user.getKey());
  }

  @Override
  public void clearUserCaches(@NotNull String userKey) {
    // Only the favorites entry is dropped; popularity counts are left cached.
    if (userKey != null) myFavoritesCache.invalidate(userKey);
  }

  @Override
  public List<StructureAnonymizeEntity> getEntitiesToDelete(@NotNull ApplicationUser user) {
    // Archived structures are included, but favorites whose structure cannot be loaded are not
    // counted, so the reported number can be below the row count.
    int count = getFavorites(user, true).size();
    if (count == 0) return Collections.emptyList();
    return Collections.singletonList(new StructureAnonymizeEntity(
      "s.anonymize.favorite-structures.description", count));
  }

  @Override
  @NotNull
  public ServiceResult deleteData(@NotNull ApplicationUser user) {
    int deleted = myAO.delete(FavoriteStructuresAO.class, AOHelper.whereEq("C_USER_KEY", user.getKey()));
    if (deleted > 0) {
      myFavoritesCache.invalidate(user.getKey());
      // The deleted rows may have named any structure, so every popularity count is cleared, while
      // only this user's favorites entry is.
      myPopularityCache.invalidateAll();
    }
    // The returned result always carries an empty error collection.
    return new ServiceResultImpl(new SimpleErrorCollection());
  }

  /**
   * Loads one user's favorite ids straight from the table on a cache miss.
   */
  private class FavoritesIO implements Cache.Loader<String, LongSet> {
    @Override
    @NotNull
    public LongSet load(@NotNull String userKey) throws Exception {
      final List<FavoriteStructuresAO> structuresAO = myAO.find(FavoriteStructuresAO.class,
          AOHelper.whereEq("C_USER_KEY", userKey));
      LongArray favoriteStructures = new LongArray();
      for (FavoriteStructuresAO structureAO : structuresAO) {
        assert structureAO.getUserKey().equals(userKey);
        favoriteStructures.add(structureAO.getStructureId());
      }
      // setFromSortedUniqueList requires sorted, duplicate-free input, so this call must come
      // before it.
      favoriteStructures.sortUnique();
      return LongListSet.setFromSortedUniqueList(favoriteStructures);
    }
  }

  /**
   * Loads one structure's popularity as the count of table rows naming it, for any user.
   */
  private class PopularityIO implements Cache.Loader<Long, Integer> {
    @Override
    @NotNull
    public Integer load(@NotNull Long key) throws Exception {
      return myAO.count(FavoriteStructuresAO.class, AOHelper.whereEq("C_STRUCTURE_ID", key));
    }
  }
}
