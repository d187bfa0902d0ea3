/*
 * Keeps each user's sorted list of favorite structure ids and, per structure, a count of how many
 * users marked it, with both stored in a backend reached through StructureBackendManager. Reads go
 * through two cache levels: a copy-on-write big map read without locking, and a small HashMap
 * under myCacheLock that receives newly loaded lists and is folded into the big map at 128 entries
 * or after 30 seconds. Loads and writes for one user run under a per-user lock, while cleanup
 * takes a global lock. The query and update methods first throw if stopped, then trigger
 * myStarter, whose doStart loads popularity counts from the backend.
 */
package com.almworks.jira.structure.services;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.Structure;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureFavoriteManager;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.util.COWMap;
import com.almworks.jira.structure.util.EntityLocker;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.LifecycleAwareComponent;
import com.almworks.jira.structure.util.Starter;
import com.almworks.jira.structure.util.StructureCallable;
import com.almworks.jira.structure.util.StructureFunc;
import com.almworks.jira.structure.util.StructureUtil;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackendBasedFavoriteManager extends LifecycleAwareComponent implements StructureFavoriteManager {
  private static final Logger logger = LoggerFactory.getLogger(BackendBasedFavoriteManager.class);

  /**
   * Merge the small cache into the big one once it holds this many entries, or once the time
   * threshold below has passed.
   */
  private static final int MERGE_CACHE_SIZE_THRESHOLD = 128;
  /**
   * Milliseconds, compared with System.currentTimeMillis differences, so this is 30 seconds.
   */
  private static final long MERGE_CACHE_TIME_THRESHOLD = 30000;

  /**
   * Holder of a sorted list of favorite structure IDs; the list is replaced, never modified in place
   */
  private static class COWListHolder {
    /**
     * Volatile because the big cache is read without locks; a list replaced by setList under one
     * user's lock becomes visible to readers on other threads.
     */
    @NotNull
    private volatile LongList myList;

    private COWListHolder(LongList list) {
      setList(list);
    }

    @Override
    public String toString() {
      return "[" + myList + "]";
    }

    public LongList getList() {
      return myList;
    }

    public final void setList(LongList list) {
      // Null is stored as LongList.EMPTY, so getList never returns null.
      myList = list == null ? LongList.EMPTY : list;
    }
  }

  /**
   * <pre>
   * > userKey → COWListHolder(Favorites List)
   * > (writing) new holders go to mySmallCache, which is periodically merged into myBigCache
   * > (reading) check myBigCache, check mySmallCache
   * > (cleanup) remove nonexistent users from myBigCache and mySmallCache
   * </pre>
   */
  private final COWMap<String, COWListHolder> myBigCache = new COWMap<String, COWListHolder>();
  /**
   * Guards mySmallCache, myLastMergeCacheTime and every merge into or removal from the big map.
   */
  private final Object myCacheLock = new Object();
  private final Map<String, COWListHolder> mySmallCache = new HashMap<String, COWListHolder>();
  /**
   * Starts at 0, so the first maybeMergeCaches call always merges, because now minus 0 exceeds
   * 30000.
   */
  private long myLastMergeCacheTime;

  private final EntityLocker<String> myUserLocker = new EntityLocker<String>("favorites", 2000, true);

  private final StructureManager myStructureManager;
  private final StructureBackendManager myBackendManager;
  private final StructurePluginHelper myHelper;

  /**
   * compareAndSet lets only the first stop call stop the locker and log; later calls return at
   * once.
   */
  private final AtomicBoolean myStopped = new AtomicBoolean(false);
  private final Starter myStarter = new Starter("FavoriteManager") {
    protected void doStart() {
      fillPopularityCache();
    }
  };

  public BackendBasedFavoriteManager(PluginAccessor pluginAccessor, PluginEventManager eventManager,
    StructureManager structureManager, StructureBackendManager backendManager, StructurePluginHelper helper)
  {
    super(pluginAccessor, eventManager, "favorite-manager");
    myStructureManager = structureManager;
    myBackendManager = backendManager;
    myHelper = helper;
  }

  protected void stopComponent() {
    stop();
  }

  public void stop() {
    if (!myStopped.compareAndSet(false, true))
      return;
    myUserLocker.stop();
    logger.info(this + " has stopped");
  }

  private void checkStopped() {
    if (myStopped.get()) {
      throw new StructureStoppedException(this);
    }
  }

  private void check() {
    checkStopped();
    myStarter.start();

  }

  /**
   * binarySearch relies on the list being sorted ascending. For example, with [3, 7, 12], id 7 is
   * found at index 1 and gives true, while id 5 gives a negative index and false.
   */
  public boolean isFavorite(@Nullable Long structureId, @Nullable User user) {
    check();
    if (user == null || structureId == null) {
      return false;
    }
    final String userKey = StructureUtil.getUserKey(user);
    if (userKey == null) {
      return false;
    }
    LongList ids = getFavorites0(userKey);
    return ids.binarySearch(structureId) >= 0;
  }

  @NotNull
  private LongList getFavorites0(@NotNull final String userKey) {
    // trying faster code path first
    COWListHolder holder = getCachedListHolder(userKey, true);
    if (holder != null) {
      return holder.getList();
    }
    try {
      return myUserLocker.withLock(userKey, new StructureCallable<LongList>() {
        public LongList call()
          throws StructureException
        {
          COWListHolder holder = getOrLoadCachedListHolder(userKey);
          return holder.getList();
        }
      });
    } catch (StructureException e) {
      String userName = StructureUtil.getUserNameByKey(userKey);
      logger.warn("error getting favorites list for user " + userName, e);
      return LongList.EMPTY;
    }
  }

  @NotNull
  private COWListHolder getOrLoadCachedListHolder(@NotNull String userKey) {
    COWListHolder holder = getCachedListHolder(userKey, false);
    if (holder != null) {
      return holder;
    }
    LongList ids = readFavorites(userKey);
    holder = new COWListHolder(ids);
    synchronized (myCacheLock) {
      COWListHolder expunged = mySmallCache.put(userKey, holder);
      assert expunged == null : userKey + " " + expunged + " " + holder;
      maybeMergeCaches();
    }
    return holder;
  }

  @Nullable
  private COWListHolder getCachedListHolder(@NotNull String userKey, boolean mergeCaches) {
    COWListHolder holder;
    // big cache has priority (all records are there after merge)
    holder = myBigCache.get(userKey);
    if (holder != null) {
      return holder;
    }
    // we can try to check small cache. even if this results in a miss we still will be getting a fresh list
    synchronized (myCacheLock) {
      // The merge check runs only when the small cache is non-empty, so an empty small cache never
      // triggers a merge from a read.
      if (!mySmallCache.isEmpty()) {
        // entries being removed because of a cleanup will not be returned anymore,
        // this is fine actually
        holder = mySmallCache.get(userKey);
        if (mergeCaches) {
          maybeMergeCaches();
        }
      }
    }
    return holder;
  }

  private void maybeMergeCaches() {
    assert Thread.holdsLock(myCacheLock);
    // Example: 128 queued entries force a merge, and so do 5 entries when more than 30000 ms have
    // passed since the last merge. Merged holders keep their identity, so an earlier reference
    // still sees later setList calls.
    long now = System.currentTimeMillis();
    if (mySmallCache.size() >= MERGE_CACHE_SIZE_THRESHOLD ||
      now - myLastMergeCacheTime > MERGE_CACHE_TIME_THRESHOLD)
    {
      // putAll lets a small-cache entry replace a big-cache entry for the same user key.
      myBigCache.updateMap(new La<Map<String, COWListHolder>, Object>() {
        @Override
        public Object la(Map<String, COWListHolder> map) {
          map.putAll(mySmallCache);
          return null;
        }
      });
      mySmallCache.clear();
      myLastMergeCacheTime = now;
    }
  }

  /**
   * A null user, a null structure id or a user without a key is ignored without notice; backend or
   * lock failures are logged, not thrown.
   */
  public void setFavorite(@Nullable final Long structureId, @Nullable User user, final boolean favorite) {
    check();
    if (user == null || structureId == null) {
      return;
    }
    final String userKey = StructureUtil.getUserKey(user);
    if (userKey == null) {
      return;
    }
    try {
      myUserLocker.withLock(userKey, new StructureCallable<Boolean>() {
        public Boolean call()
          throws StructureException
        {
          // The cached list is loaded before the backend is written, so a list read from the backend
          // holds the old state. The cache and popularity are touched only if the backend reports a
          // real change.
          COWListHolder holder = getOrLoadCachedListHolder(userKey);
          final boolean changed = saveFavorite(structureId, userKey, favorite);
          if (!changed) return false;

          // update cache
          LongList ids = holder.getList();
          int index = ids.binarySearch(structureId);
          // If the cached list already shows the requested state, both the cache and the
          // popularity count stay as they are.
          if (favorite == (index >= 0)) return false;
          LongArray newIds = new LongArray(ids);
          if (favorite) {
            assert index < 0;
            // binarySearch returns minus the insertion point minus one. For example, with [3, 12]
            // and id 7 it returns -2, so 7 is inserted at 1 to give [3, 7, 12].
            newIds.insert(-index - 1, structureId);
          } else {
            assert index >= 0;
            newIds.removeAt(index);
          }
          // A new array replaces the list, so readers holding the old list keep an unchanged
          // snapshot.
          holder.setList(newIds);

          synchronized (myPopularityCache) {
            Integer popularity = myPopularityCache.get(structureId);
            if (popularity == null) {
              popularity = 0;
            }
            // A missing entry counts as 0, so removing a favorite can store -1; getPopularity
            // clamps that back to 0.
            popularity = popularity + (favorite ? 1 : -1);
            myPopularityCache.put(structureId, popularity);
          }
          return true;
        }
      });
    } catch (StructureException e) {
      logger.warn("error changing favorite structure for user:" + userKey + " structure:" + structureId + " favorite:" +
        favorite, e);
    }
  }

  /**
   * Synchronized on {@code myPopularityCache} everywhere
   */
  private final Map<Long, Integer> myPopularityCache = new HashMap<Long, Integer>();

  public int getPopularity(@Nullable Long structureId) {
    check();
    if (structureId == null) return 0;
    synchronized(myPopularityCache) {
      Integer popularity = myPopularityCache.get(structureId);
      // Negative stored counts are reported as 0.
      return popularity == null ? 0 : Math.max(popularity, 0);
    }
  }

  @NotNull
  public List<Structure> getFavorites(@Nullable User user) {
    return getFavorites(user, false);
  }

  @NotNull
  public List<Structure> getFavorites(@Nullable User user, boolean includeArchivedStructures) {
    check();
    final String userKey = StructureUtil.getUserKey(user);
    if (userKey == null) {
      return Collections.<Structure>emptyList();
    }
    List<Structure> result = new ArrayList<Structure>();
    LongList favorites = getFavorites0(userKey);
    for (LongIterator li : favorites) {
      try {
        Structure s = myStructureManager.getStructure(li.value(), user, PermissionLevel.VIEW, false);
        if (!includeArchivedStructures && s.isArchived()) {
          continue;
        }
        result.add(s);
      } catch (StructureException ignore) {}
    }
    Collections.sort(result, myHelper.getStructureComparator(user));
    return result;
  }

  public void sortByPopularity(@Nullable List<Structure> structures, User user) {
    check();
    if (structures == null || structures.isEmpty()) return;
    synchronized (myPopularityCache) {
      // The comparator reads the popularity map on every comparison, so the whole sort holds its
      // lock.
      Collections.sort(structures, getPopularityComparator(user));
    }
  }

  @NotNull
  public List<Structure> filterByPopularity(List<Structure> structures, final int minPopularity, final int maxPopularity) {
    check();
    // Chains structure to id to popularity lookup, then a range check with both bounds included.
    // For example, min 1 and max 5 keep counts 1 and 5, and a null count is rejected.
    La<Structure, Boolean> filter = new La<Integer, Boolean>() {
      public Boolean la(Integer p) {
        return p != null && p >= minPopularity && p <= maxPopularity;
      }
    }.apply(myStructurePopularityLa);
    synchronized (myPopularityCache) {
      return filter.filter(structures);
    }
  }

  private Comparator<Structure> getPopularityComparator(User user) {
    final Comparator<Structure> structureComparator = myHelper.getStructureComparator(user);
    return new Comparator<Structure>() {
      public int compare(Structure o1, Structure o2) {
        assert Thread.holdsLock(myPopularityCache);
        // Null structures sort last, higher popularity sorts first, and ties fall back to the
        // helper's comparator. For example, counts 5 and 2 put the structure with 5 ahead.
        if (o1 == o2) return 0;
        if (o1 == null) return 1;
        if (o2 == null) return -1;
        Integer pop1 = myPopularityCache.get(o1.getId());
        Integer pop2 = myPopularityCache.get(o2.getId());
        if (pop1 == null) {
          pop1 = 0;
        }
        if (pop2 == null) {
          pop2 = 0;
        }
        // reverse comparison is used because we need most populated entries to be at the top
        int cmp = pop2.compareTo(pop1);
        return cmp == 0 ? structureComparator.compare(o1, o2) : cmp;
      }
    };
  }

  /**
   * This field initializer reads myPopularityCache, which is initialized first only because it is
   * declared above this line.
   */
  private final La<Structure, Integer> myStructurePopularityLa =
    La.fromMap(myPopularityCache, Integer.class).apply(StructureFunc.STRUCTURE_ID);

  private boolean saveFavorite(final long structureId, final String userKey, final boolean favorite) {
    // The backend's boolean tells setFavorite whether anything actually changed.
    return myBackendManager.execute(new StructureBackendOperation<Boolean>() {
      @Override
      public Boolean operation(StructureBackend backend) throws DataAccessException {
        return backend.setFavorite(structureId, userKey, favorite);
      }
    });
  }

  private void fillPopularityCache() {
    Map<Long, Integer> popularity = myBackendManager.execute(new StructureBackendOperation<Map<Long, Integer>>() {
      @Override
      public Map<Long, Integer> operation(StructureBackend backend) throws DataAccessException {
        return backend.loadPopularityMap();
      }
    });
    // clear and putAll happen under one lock, so readers never see a half-filled map.
    synchronized(myPopularityCache) {
      myPopularityCache.clear();
      myPopularityCache.putAll(popularity);
    }
  }

  @NotNull
  private LongList readFavorites(final String userKey) {
    return myBackendManager.execute(new StructureBackendOperation<LongList>() {
      @Override
      public LongList operation(StructureBackend backend) throws DataAccessException {
        return backend.readFavorites(userKey);
      }
    });
  }

  /**
   * The global lock keeps every per-user load and save from interleaving with the removal of users
   * from the caches.
   */
  public boolean cleanup(final UserManager userManager) throws Exception {
    return myUserLocker.withGlobalLock(new StructureCallable<Boolean>() {
      public Boolean call() throws StructureException {
        return doCleanup(userManager);
      }
    });
  }

  private boolean doCleanup(UserManager userManager) {
    final List<String> users = myBackendManager.execute(new StructureBackendOperation<List<String>>() {
      @Override
      public List<String> operation(StructureBackend backend) throws DataAccessException {
        logger.info("searching for nonexistent users");
        // The predicate keeps keys that still resolve to a user; the cache removal below uses the
        // keys the backend returns.
        return backend.cleanupFavorites(new La<String, Boolean>() {
          @Override
          public Boolean la(String argument) {
            User user = StructureUtil.getUserByKey(argument);
            return user != null;
          }
        });
      }
    });
    if (users.isEmpty()) {
      logger.info("nonexistent users not found");
    } else {
      logger.info("cleaning up favorite caches");
      // Removes the users from both caches inside one updateMap call under the cache lock, so a
      // merge cannot put them back in between.
      synchronized (myCacheLock) {
        myBigCache.updateMap(new La<Map<String, COWListHolder>, Object>() {
          @Override
          public Object la(Map<String, COWListHolder> map) {
            for (String user : users) {
              mySmallCache.remove(user);
              map.remove(user);
            }
            return null;
          }
        });
      }
    }
    logger.info("reloading popularity cache");
    // Reloads counts from the backend, since favorites of removed users must no longer count.
    fillPopularityCache();
    return true;
  }
}
