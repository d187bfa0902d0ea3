/*
 * Builds in-process caches on top of Guava's LoadingCache and hands out one named EntityLocker per
 * name. The three cache getters all go through getLocalCache, which wraps the caller's loader so
 * each loaded value is stored as Option.some, builds the Guava cache with fromSettings, and wraps
 * it in a GuavaCacheAdapter with a tracer from myTracerFactory. Invalidating one key stores
 * Option.none instead of removing the entry. Reads treat a missing or none entry as invalid and
 * reach invalidateAndGetLocked through the base class, which re-checks the entry, drops it and
 * reloads. Guava's ExecutionException becomes Cache.LoadException, or StructureRuntimeException on
 * interrupt.
 */
package com.almworks.jira.structure.services2g;

import com.almworks.jira.structure.api.StructureRuntimeException;
import com.almworks.jira.structure.api2g.platform.Cache;
import com.almworks.jira.structure.api2g.platform.CommonCacheSettings;
import com.almworks.jira.structure.api2g.platform.LocalCacheSettings;
import com.almworks.jira.structure.api2g.platform.Locker;
import com.almworks.jira.structure.api2g.platform.StructureLockingException;
import com.almworks.jira.structure.api2g.platform.SyncToolsFactory;
import com.almworks.jira.structure.util.EntityLocker;
import com.almworks.jira.structure.util.La2;
import com.atlassian.fugue.Option;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalSyncToolsFactory implements SyncToolsFactory {
  private static final Logger log = LoggerFactory.getLogger(LocalSyncToolsFactory.class);

  /**
   * Shared by every getLocker call and guarded by synchronizing on the map itself; a locker is
   * created once per name and then reused.
   */
  private final Map<String, EntityLocker> myEntityLockerMap = new HashMap<>();

  /**
   * getLocalCache passes this reference into each new cache, so replacing it with setCacheEnv
   * affects only caches created afterwards.
   */
  private CacheConcurrentInvalidateLoadBugWorkaround.Env myCacheEnv = new CacheConcurrentInvalidateLoadBugWorkaround.Env();

  /**
   * Called once per cache in getLocalCache; setCacheTracerFactory can swap in a factory that
   * returns a Tracer subclass.
   */
  private La2<CacheConcurrentInvalidateLoadBugWorkaround.Env, String, GuavaCacheAdapter.Tracer> myTracerFactory =
    new La2<CacheConcurrentInvalidateLoadBugWorkaround.Env, String, GuavaCacheAdapter.Tracer>() {
      @Override
      public GuavaCacheAdapter.Tracer la(CacheConcurrentInvalidateLoadBugWorkaround.Env env, String cacheDesc) {
        return new GuavaCacheAdapter.Tracer(env, cacheDesc);
      }
    };

  @SuppressWarnings("unused")
  void setCacheEnv(CacheConcurrentInvalidateLoadBugWorkaround.Env cacheEnv) {
    myCacheEnv = cacheEnv;
  }

  @SuppressWarnings("unused")
  void setCacheTracerFactory(La2<CacheConcurrentInvalidateLoadBugWorkaround.Env, String, GuavaCacheAdapter.Tracer> tracerFactory) {
    myTracerFactory = tracerFactory;
  }

  @Override
  public <K, V> Cache<K, V> getCache(String name, CommonCacheSettings settings, Cache.Loader<K, V> loader) {
    // Common settings are converted with LocalCacheSettings.fromCommon and then follow the same
    // path as a local cache.
    return getLocalCache(name, LocalCacheSettings.fromCommon(settings), loader);
  }

  @Override
  public <K, V> Cache<K, V> getNonExpiringCache(String name, Cache.Loader<K, V> loader) {
    // Identical to getNonExpiringLocalCache: both pass LocalCacheSettings.DEFAULT.
    return getLocalCache(name, LocalCacheSettings.DEFAULT, loader);
  }

  @Override
  public <K, V> Cache<K, V> getNonExpiringLocalCache(String name, Cache.Loader<K, V> loader) {
    return getLocalCache(name, LocalCacheSettings.DEFAULT, loader);
  }

  @Override
  public <K, V> Cache<K, V> getLocalCache(String name, LocalCacheSettings<? super K, ? super V> settings, Cache.Loader<K, V> loader) {
    // The same adapter instance serves as Guava's CacheLoader and as the loader given to the
    // GuavaCacheAdapter base class.
    GuavaCacheLoaderAdapter<K, V> loaderAdapter = new GuavaCacheLoaderAdapter<K, V>(loader);
    LoadingCache<K, Option<V>> guavaCache = createGuavaCache(settings, loaderAdapter);
    // The "lcache:" prefix matches GuavaCacheAdapter.toString, so trace lines and warnings name
    // the cache the same way.
    GuavaCacheAdapter.Tracer tracer = myTracerFactory.la(myCacheEnv, "lcache:" + name);
    return new GuavaCacheAdapter<K, V>(guavaCache, loaderAdapter, myCacheEnv, tracer, name);
  }

  @SuppressWarnings("unchecked")
  private static <K, V> LoadingCache<K, Option<V>> createGuavaCache(LocalCacheSettings<? super K, ? super V> settings,
    GuavaCacheLoaderAdapter<K, V> loaderAdapter)
  {
    CacheBuilder<Object, Object> builder = fromSettings(settings);
    // The listener receives plain values: the Option is unwrapped, so an Option.none marker left
    // by invalidate0, or a null value in the notification, reaches onRemove as a null value.
    final LocalCacheSettings.RemovalListener<K, V> removalListener = settings.getRemovalListener();
    if (removalListener != null) {
      //noinspection ConstantConditions
      return builder
        .removalListener(new RemovalListener<K, Option<V>>() {
          @Override
          public void onRemoval(@NotNull RemovalNotification<K, Option<V>> notification) {
            Option<V> valueOpt = notification.getValue();
            V value = valueOpt == null ? null : valueOpt.getOrNull();
            LocalCacheSettings.RemoveEvent<K, V> adapted =
              new LocalCacheSettings.RemoveEvent<K, V>(notification.getKey(), value, notification.getCause());
            removalListener.onRemove(adapted);
          }
        })
        .build(loaderAdapter);
    }
    return builder.build(loaderAdapter);
  }

  /**
   * Each setting applies only when set. Expiry needs a non-null unit and a positive timeout, so
   * timeout 0 with MINUTES gives no expiry. A maxSize of 0 or below leaves the size unbounded, and
   * a null concurrency level keeps Guava's default.
   */
  public static CacheBuilder<Object, Object> fromSettings(LocalCacheSettings<?, ?> settings) {
    CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();
    if (settings.isSoftValues()) builder.softValues();
    long timeout = settings.getExpireTimeout();
    TimeUnit unit = settings.getExpireTimeUnit();
    if (unit != null && timeout > 0) {
      builder.expireAfterAccess(timeout, unit);
    }
    int maxSize = settings.getMaxSize();
    if (maxSize > 0) {
      builder.maximumSize(maxSize);
    }
    Integer concurrencyLevel = settings.getConcurrencyLevel();
    if (concurrencyLevel != null) {
      builder.concurrencyLevel(concurrencyLevel);
    }
    return builder;
  }

  @Override
  public <T> Locker<T> getLocker(String name, int lockCacheSize) {
    // this is the main synchronization
    // its duration is extremely short, no loading or locking goes on inside it
    synchronized (myEntityLockerMap) {
      //noinspection unchecked
      EntityLocker<T> locker = (EntityLocker<T>) myEntityLockerMap.get(name);
      if (locker == null) {
        // A lockCacheSize below 10 is raised to 10, so 3 becomes 10 and 50 stays 50; later calls
        // with the same name return the existing locker whatever size or type they pass.
        locker = new EntityLocker<T>(name, Math.max(lockCacheSize, 10), true);
        myEntityLockerMap.put(name, locker);
      }
      return locker;
    }
  }

  /**
   * Never returns normally. The declared return type lets callers write "throw
   * unwrapGuavaCacheException(e)". An interrupt cause restores the thread's interrupt flag before
   * it is rethrown, and a null cause wraps e itself.
   */
  public static Cache.LoadException unwrapGuavaCacheException(ExecutionException e) throws Cache.LoadException, StructureRuntimeException {
    Throwable cause = e.getCause();
    if (cause instanceof InterruptedException) {
      Thread.currentThread().interrupt();
      throw new StructureRuntimeException(cause);
    }
    if (cause == null) {
      cause = e;
    }
    throw new Cache.LoadException(cause);
  }

  static class GuavaCacheAdapter<K, V>
    extends CacheConcurrentInvalidateLoadBugWorkaround<K, Option<V>, GuavaCacheAdapter.Tracer>
    implements Cache<K, V>
  {
    private final LoadingCache<K, Option<V>> myGuavaCache;
    private final String myName;

    public GuavaCacheAdapter(LoadingCache<K, Option<V>> cache, Cache.Loader<K, Option<V>> loader,
      CacheConcurrentInvalidateLoadBugWorkaround.Env cacheEnv, GuavaCacheAdapter.Tracer tracer, String name)
    {
      super(loader, true, name, cacheEnv, tracer);
      myGuavaCache = cache;
      myName = name;
    }

    @Override
    public V get(@NotNull K key) throws Cache.LoadException, StructureRuntimeException {
      // Guava wraps unchecked loader failures in UncheckedExecutionException and checked ones in
      // ExecutionException; the first becomes StructureRuntimeException and the second becomes
      // LoadException.
      try {
        return get0(key);
      } catch (UncheckedExecutionException e) {
        // repack Guava cache errors
        throw new StructureRuntimeException(e);
      } catch (ExecutionException e) {
        throw unwrapGuavaCacheException(e);
      }
    }

    /**
     * The fast path reads through asMap(), which never triggers loading; only a missing or none
     * entry goes to the base class's invalidateAndGet.
     */
    private V get0(K key) throws ExecutionException, Cache.LoadException {
      // check cache
      //noinspection unchecked
      Option<V> value = myGuavaCache.asMap().get(key);
      if (isMissingOrDummy(value)) {
        value = invalidateAndGet(key, value);
      } else {
        //noinspection unchecked
        myTracer.hit(key, value);
      }
      return value.get();
    }

    @Override
    protected boolean isInvalidated(K key, @Nullable Option<V> value) {
      return isMissingOrDummy(value);
    }

    @Contract("null -> true")
    private boolean isMissingOrDummy(@Nullable Option<V> value) {
      // an undefined value marks an invalidated entry
      return value == null || !value.isDefined();
    }

    /**
     * The entry is checked again because another thread may have loaded it after the unlocked
     * check. A none marker is invalidated first because Guava's get would return the stored none
     * instead of calling the loader.
     */
    @Override
    protected Option<V> invalidateAndGetLocked(K key) throws ExecutionException {
      // check the cache again under lock
      Option<V> value = myGuavaCache.asMap().get(key);
      if (isMissingOrDummy(value)) {
        // missing means need to load
        //noinspection unchecked
        myTracer.lockedMiss(key);
        myGuavaCache.invalidate(key);
        myTracer.lockedBetweenInvalidateAndGet();
        value = myGuavaCache.get(key);
      } else {
        //noinspection unchecked
        myTracer.lockedHit(key, value);
      }
      return value;
    }

    @Override
    public boolean containsKey(@NotNull K key) {
      // Never loads; an entry holding the none marker counts as absent.
      Option<V> value = myGuavaCache.asMap().get(key);
      return !isMissingOrDummy(value);
    }

    /**
     * The key stays in the map, so getKeys still lists invalidated keys until they are reloaded or
     * removed by invalidateAll.
     */
    @Override
    protected void invalidate0(K key) {
      // instead of invalidating the entry, replace it with an undefined value
      myGuavaCache.asMap().put(key, Option.<V>none());
    }

    @Override
    protected void invalidateAll0() {
      // Tries the locked path through the base class; if the lock cannot be taken, it logs a
      // warning and clears the Guava cache without the lock.
      try {
        this.myTracer.invalidateAll();
        lockAndInvalidateAll();
      } catch (StructureLockingException e) {
        log.warn("INCONSISTENCY WARNING: " + this + " could not invalidateAll() under lock. " +
          "Falling back to unlocked invalidateAll(). If some values are being concurrently loaded now, they might be resurrected by their loaders.");
        myGuavaCache.invalidateAll();
      }
    }

    @Override
    protected void invalidateAllLocked() {
      //noinspection unchecked
      this.myTracer.lockedInvalidateAll();
      // Removes entries entirely, including none markers.
      myGuavaCache.invalidateAll();
    }

    @Override
    public Collection<K> getKeys() {
      // A copy taken at call time: later changes to the cache do not show in it.
      return Collections.unmodifiableSet(new HashSet<K>(myGuavaCache.asMap().keySet()));
    }

    @Override
    public String toString() {
      return "lcache:" + myName;
    }

    static class Tracer extends CacheConcurrentInvalidateLoadBugWorkaround.Tracer {
      public Tracer(Env env, String cacheDesc) {
        super(env, cacheDesc);
      }

      /**
       * Callers pass only defined values, so value.get() here does not fail.
       */
      public void hit(Object key, Option<?> value) {
        if (this.myTraceEnabled) {
          tlog.trace("{} hit {} = {}", this.myCacheDesc, key, value.get());
        }
      }

      public void lockedHit(Object key, Option<?> value) {
        if (this.myTraceEnabled) {
          tlog.trace("{} lhit {} = {}", this.myCacheDesc, key, value.get());
        }
      }

      public void lockedMiss(Object key) {
        tlog.trace("{} lmiss {}", this.myCacheDesc, key);
      }

      /**
       * Does nothing here; it marks the step between invalidate and get in invalidateAndGetLocked
       * for Tracer subclasses.
       */
      public void lockedBetweenInvalidateAndGet() {}

      public void lockedInvalidateAll() {
        tlog.trace("{} linvall", this.myCacheDesc);
      }
    }
  }

  static class GuavaCacheLoaderAdapter<K, V> extends CacheLoader<K, Option<V>>
    implements Cache.Loader<K, Option<V>>
  {
    private final Cache.Loader<K, V> myLoader;

    private GuavaCacheLoaderAdapter(Cache.Loader<K, V> loader) {
      myLoader = loader;
    }

    @NotNull
    @Override
    public Option<V> load(@NotNull K key) throws Exception {
      // Wrapping each loaded value in Option.some keeps a loaded entry distinct from the none
      // marker that invalidate0 stores.
      return Option.some(myLoader.load(key));
    }
  }
}
