/*
 * Keeps each user's favorite structures as rows in an Active Objects table and serves them through
 * two caches built with the same slowly expiring settings: one maps a user key to a sorted set of
 * favorite structure ids, and the other maps a structure id to the number of rows marking it.
 * setFavorite writes to the table and then drops the matching entries from both caches, so the
 * next read reloads them through the FavoritesIO and PopularityIO loaders. The popularity counts
 * drive sorting, with the most popular first, and inclusive range filtering of structure lists. A
 * cleanup pass deletes rows whose user or structure no longer exists and then empties both caches.
 */
package com.almworks.jira.structure.services2g;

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
import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api2g.StructureFavoriteManager;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.cache.CachingComponent;
import com.almworks.jira.structure.api2g.structure.Structure;
import com.almworks.jira.structure.api2g.structure.StructureManager;
import com.almworks.jira.structure.lifecycle.StructureLifecycleAwareComponent;
import com.almworks.jira.structure.services2g.entity.FavoriteStructuresAO;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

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

public class AOBasedFavoriteManager extends StructureLifecycleAwareComponent implements StructureFavoriteManager, CachingComponent {
  private static final Logger logger = LoggerFactory.getLogger(AOBasedFavoriteManager.class);

  private final AOHelper myAO;
  private final StructurePluginHelper myHelper;
  private final StructureManager myStructureManager;
  private final UserManager myUserManager;
  private final Cache<String, LongSet> myFavoritesCache;
  private final Cache<Long, Integer> myPopularityCache;
  /**
   * Maps a structure to its popularity for filterByPopularity; a null structure gets
   * Integer.MIN_VALUE, so it passes only a range whose minimum is Integer.MIN_VALUE.
   */
  private final La<Structure, Integer> myStructurePopularityLa = new La<Structure, Integer>() {
    @Override
    public Integer la(Structure structure) {
      if (structure == null)
        return Integer.MIN_VALUE;
      return getPopularity0(structure.getId());
    }
  };

  public AOBasedFavoriteManager(AOHelper ao, StructureManager structureManager, StructurePluginHelper helper, SyncToolsFactory syncToolsFactory, UserManager userManager)
  {
    super(helper, "favorite-manager", false);
    myUserManager = userManager;
    myAO = ao;
    myStructureManager = structureManager;
    myHelper = helper;
    CommonCacheSettings settings = CommonCacheSettings.slowlyExpiring("structure.favorites.cache.timeout");
    FavoritesIO favoritesIO = new FavoritesIO();
    myFavoritesCache = syncToolsFactory.getCache("favorites", settings, favoritesIO);
    PopularityIO popularityIO = new PopularityIO();
    myPopularityCache = syncToolsFactory.getCache("popularity", settings, popularityIO);
  }

  @Override
  public boolean isFavorite(@Nullable Long structureId, @Nullable ApplicationUser user) {
    check();
    if (user == null || structureId == null)
      return false;
    String userKey = user.getKey();
    if (userKey == null)
      return false;
    // If the cache load fails, getFavorites0 returns an empty set, so the answer is false rather
    // than an exception.
    LongSet ids = getFavorites0(userKey);
    return ids.contains((long) structureId);
  }

  @NotNull
  private LongSet getFavorites0(@NotNull String userKey) {
    try {
      return myFavoritesCache.get(userKey);
    } catch (Cache.LoadException e) {
      logger.warn("error getting favorites list for user " + userKey, e);
      // The failure is logged and the user appears to have no favorites; nothing is stored for the
      // key here.
      return LongSet.EMPTY;
    }
  }

  @Override
  public void setFavorite(@Nullable Long structureId, @Nullable ApplicationUser user, boolean favorite) {
    check();
    if (user == null || structureId == null)
      return;
    String userKey = user.getKey();
    if (userKey == null)
      return;
    assert !userKey.isEmpty() : user;
    // Deleting the pair before creating it keeps repeated setFavorite(true) calls from adding
    // rows, and setFavorite(false) is just the delete.
    try {
      myAO.delete(FavoriteStructuresAO.class,
        AOHelper.whereEq("C_STRUCTURE_ID", structureId),
        AOHelper.whereEq("C_USER_KEY", userKey));
      if (favorite) {
        DBParam userParam = new DBParam("C_USER_KEY", userKey);
        DBParam structureParam = new DBParam("C_STRUCTURE_ID", structureId);
        myAO.create(FavoriteStructuresAO.class, userParam, structureParam);
      }
    } finally {
      myFavoritesCache.invalidate(userKey);
      // This structure's favorite count has changed, so its cached count is dropped along with the
      // user's set.
      myPopularityCache.invalidate(structureId);
    }
  }

  @Override
  public int getPopularity(@Nullable Long structureId) {
    check();
    if (structureId == null)
      return 0;
    return getPopularity0(structureId);
  }

  private int getPopularity0(@NotNull Long structureId) {
    Integer popularity;
    try {
      popularity = myPopularityCache.get(structureId);
    } catch (Cache.LoadException e) {
      // A failed load counts as 0 popularity.
      logger.warn("error loading popularity for structure " + structureId);
      popularity = 0;
    }
    // Clamps the result to zero or more: a loaded count of -1 would come back as 0.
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
    if (user == null)
      return Collections.emptyList();
    String userKey = user.getKey();
    List<Structure> result = new ArrayList<Structure>();
    // Structures whose lookup throws StructureException at VIEW level are skipped, so the list
    // holds only structures the lookup returns.
    LongSet favorites = getFavorites0(userKey);
    for (LongIterator li : favorites) {
      try {
        Structure s = myStructureManager.getStructure(li.value(), PermissionLevel.VIEW);
        if(!includeArchivedStructures && s.isArchived()){
          continue;
        }
        result.add(s);
      } catch(StructureException ex) {
        // ignore
      }
    }
    // The loop follows set order, so this sort with the helper's comparator for the user sets the
    // final order.
    Collections.sort(result, myHelper.getStructureComparator(user));
    return result;
  }

  @Override
  @NotNull
  public Map<String, LongArray> getAllFavorites() {
    // A TreeMap keeps the result ordered by user key.
    final Map<String, LongArray> result = new TreeMap<String, LongArray>();
    myAO.stream(FavoriteStructuresAO.class, new EntityStreamCallback<FavoriteStructuresAO, Integer>() {
      @Override
      public void onRowRead(FavoriteStructuresAO ao) {
        String userKey = ao.getUserKey();
        Long structureId = ao.getStructureId();
        // Rows missing a user key or a structure id are left out.
        if (userKey == null || structureId == null)
          return;
        LongArray favorites = result.get(userKey);
        if (favorites == null) {
          favorites = new LongArray();
          result.put(userKey, favorites);
        }
        favorites.add(ao.getStructureId());
      }
    });
    for (LongArray favorites : result.values()) {
      // Removes duplicates and sorts each user's ids: rows (u,5),(u,3),(u,5) give [3,5] for u.
      favorites.sortUnique();
    }
    return result;
  }

  @Override
  public void sortByPopularity(@Nullable final List<Structure> structures, @Nullable final ApplicationUser user) {
    check();
    if (structures == null || structures.isEmpty())
      return;
    // popularity[i] holds the count for structures[i], and the comparator reads it by index, so
    // both lists must stay aligned while sorting.
    final IntArray popularity = new IntArray(structures.size());
    for (Structure structure : structures) {
      // A null entry gets a placeholder count. The comparator orders nulls last before it reads
      // any count, so this value never decides the order.
      int pop = structure == null ? 0xdeadbeef : getPopularity0(structure.getId());
      popularity.add(pop);
    }
    final IntIntToInt comparator = getComparator(user, structures, popularity);
    IntIntProcedure swapper = new IntIntProcedure() {
      @Override
      public void invoke(int a, int b) {
        // Swaps the count and the structure at the same positions, which keeps them paired during
        // quicksort.
        popularity.swap(a, b);
        StructureUtil.swap(structures, a, b);
      }
    };
    // Sorts the caller's list in place.
    IntegersUtils.quicksort(structures.size(), comparator, swapper);
  }

  private IntIntToInt getComparator(final ApplicationUser user, final List<Structure> structures, final IntArray popularity) {
    final Comparator<Structure> structureComparator = myHelper.getStructureComparator(user);
    final IntIntToInt popularityComparator = IntFunctions.comparator(popularity);
    return new IntIntToInt() {
      @Override
      public int invoke(int a, int b) {
        Structure o1 = structures.get(a);
        Structure o2 = structures.get(b);
        // Two nulls or the same object compare equal. Otherwise nulls sort after every structure.
        if (o1 == o2)
          return 0;
        if (o1 == null)
          return 1;
        if (o2 == null)
          return -1;
        // The indexes are swapped to give descending popularity: counts 7 and 2 put the 7 first.
        // Equal counts fall back to the helper's per-user comparator.
        int cmp = popularityComparator.invoke(b, a);
        return cmp == 0 ? structureComparator.compare(o1, o2) : cmp;
      }
    };
  }

  @Override
  @NotNull
  public List<Structure> filterByPopularity(@Nullable List<Structure> structures, final int minPopularity, final int maxPopularity) {
    check();
    if (structures == null)
      return Collections.emptyList();
    // Chains structure to popularity to boolean with inclusive bounds: with min 1 and max 3,
    // popularities 0, 2 and 5 keep only the 2.
    La<Structure, Boolean> filter = new La<Integer, Boolean>() {
      @Override
      public Boolean la(Integer p) {
        return p != null && p >= minPopularity && p <= maxPopularity;
      }
    }.apply(myStructurePopularityLa);
    return filter.filter(structures);
  }

  public boolean removeNonexistentUsersAndStructures() {
    boolean updated = false;
    // One reused single-element array passes each row to delete on its own.
    FavoriteStructuresAO[] oneEntity = new FavoriteStructuresAO[1];
    LongSet structureIds = getAllStructureIds();
    for (FavoriteStructuresAO favoriteAO : myAO.find(FavoriteStructuresAO.class)) {
      String userKey = favoriteAO.getUserKey();
      Long structureId = favoriteAO.getStructureId();
      // A row is kept only if its user still exists and its structure id is among the ids loaded
      // at ADMIN level.
      if (userExisting(userKey) && structureIds.contains((long) structureId))
        continue;
      updated = true;
      oneEntity[0] = favoriteAO;
      myAO.delete(FavoriteStructuresAO.class, oneEntity);
      logger.info("removed entry with userKey = " + userKey + " and structureId = " + structureId);
    }
    // The caches are emptied only if at least one row was deleted.
    if (updated) {
      myFavoritesCache.invalidateAll();
      myPopularityCache.invalidateAll();
    }
    return true;
  }

  private LongSet getAllStructureIds() {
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
    String userKey = user != null ? user.getKey() : null;
    if(userKey != null)
      myFavoritesCache.invalidate(userKey);
  }

  private class PopularityIO implements Cache.Loader<Long, Integer> {
    @Override
    @NotNull
    public Integer load(@NotNull Long key) throws Exception {
      // Popularity is the count of rows with this structure id, one per user who marked it, since
      // setFavorite deletes before it creates.
      return myAO.count(FavoriteStructuresAO.class, AOHelper.whereEq("C_STRUCTURE_ID", key));
    }
  }

  private class FavoritesIO implements Cache.Loader<String, LongSet> {
    @Override
    @NotNull
    public LongSet load(@NotNull String userKey) throws Exception {
      List<FavoriteStructuresAO> structuresAO = myAO.find(FavoriteStructuresAO.class, AOHelper.whereEq("C_USER_KEY", userKey));
      LongArray favoriteStructures = new LongArray();
      for (FavoriteStructuresAO structureAO : structuresAO) {
        assert structureAO.getUserKey().equals(userKey);
        favoriteStructures.add(structureAO.getStructureId());
      }
      // Removes duplicate ids and sorts them, so the set can be built straight from the sorted
      // list.
      favoriteStructures.sortUnique();
      return LongListSet.setFromSortedUniqueList(favoriteStructures);
    }
  }
}
