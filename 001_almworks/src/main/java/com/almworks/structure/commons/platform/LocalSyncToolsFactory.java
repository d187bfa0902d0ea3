package com.almworks.structure.commons.platform;

import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.util.La2;
import com.almworks.structure.commons.util.EntityLocker;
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

/**
 * Creates in-process caches and lockers; lockers are kept per name so repeated requests share one
 * instance.
 */
public class LocalSyncToolsFactory implements SyncToolsFactory {
  private static final Logger log = LoggerFactory.getLogger(LocalSyncToolsFactory.class);

  private final Map<String, EntityLocker> myEntityLockerMap = new HashMap<String, EntityLocker>();

  private CacheConcurrentInvalidateLoadBugWorkaround.Env myCacheEnv;
  private La2<CacheConcurrentInvalidateLoadBugWorkaround.Env, String, GuavaCacheAdapter.Tracer> myTracerFactory;

  public LocalSyncToolsFactory() {
    myCacheEnv = new CacheConcurrentInvalidateLoadBugWorkaround.Env();
    myTracerFactory = new La2<CacheConcurrentInvalidateLoadBugWorkaround.Env, String, GuavaCacheAdapter.Tracer>() {
      @Override
      public GuavaCacheAdapter.Tracer la(CacheConcurrentInvalidateLoadBugWorkaround.Env cacheEnv, String cacheDesc) {
        return new GuavaCacheAdapter.Tracer(cacheEnv, cacheDesc);
      }
    };
  }

  /**
   * Replaces the environment used for caches created afterwards; caches already built keep the
   * previous one.
   */
  void setCacheEnv(CacheConcurrentInvalidateLoadBugWorkaround.Env cacheEnv) { myCacheEnv = cacheEnv; }

  void setCacheTracerFactory(La2<CacheConcurrentInvalidateLoadBugWorkaround.Env, String, GuavaCacheAdapter.Tracer> tracerFactory) { myTracerFactory = tracerFactory; }

  @Override
  public <K, V> Cache<K, V> getCache(String name, CommonCacheSettings settings, Cache.Loader<K, V> loader) {
    final LocalCacheSettings<K, V> cacheSettings = LocalCacheSettings.fromCommon(settings);
    return getLocalCache(name, cacheSettings, loader);
  }

  @Override
  public <K, V> Cache<K, V> getNonExpiringCache(String name, Cache.Loader<K, V> loader) {
    // Non-expiring because DEFAULT sets no timeout or size, so fromSettings applies neither limit.
    return getLocalCache(name, LocalCacheSettings.DEFAULT, loader);
  }
  
  @Override
  public <K, V> Cache<K, V> getNonExpiringLocalCache(String name, Cache.Loader<K, V> loader) {
    return getLocalCache(name, LocalCacheSettings.DEFAULT, loader);
  }

  @Override
  public <K, V> Cache<K, V> getLocalCache(String name, LocalCacheSettings<? super K, ? super V> settings, Cache.Loader<K, V> loader) {
    final GuavaCacheLoaderAdapter<K, V> loaderAdapter = new GuavaCacheLoaderAdapter<K, V>(loader);

    final LoadingCache<K, Option<V>> guavaCache = createGuavaCache(settings, loaderAdapter);
    final GuavaCacheAdapter.Tracer tracer = myTracerFactory.la(myCacheEnv, "lcache:" + name);
    return new GuavaCacheAdapter<K, V>(guavaCache, loaderAdapter, myCacheEnv, tracer, name);
  }

  private static <K, V> LoadingCache<K,Option<V>> createGuavaCache(LocalCacheSettings<? super K, ? super V> settings, GuavaCacheLoaderAdapter<K, V> loaderAdapter) {
    final CacheBuilder<Object, Object> builder = fromSettings(settings);
    // Unchecked cast back to exact K, V; the listener receives keys and values of this cache only,
    // which the wildcard bound allows.
    final LocalCacheSettings.RemovalListener<K, V> removalListener = (LocalCacheSettings.RemovalListener<K, V>) settings.getRemovalListener();
    return removalListener == null
      ? builder.build(loaderAdapter)
      : builder.removalListener(new RemovalListener<K, Option<V>>() {
      public void onRemoval(@NotNull RemovalNotification<K, Option<V>> notification) {
        final Option<V> valueOpt = notification.getValue();
        // Guava may report a null value once it has been collected, as with soft values, and
        // invalidated entries hold none(); both reach the listener as a null value.
        final V value = valueOpt == null ? null : valueOpt.getOrNull();
        LocalCacheSettings.RemoveEvent<K, V> adapted = new LocalCacheSettings.RemoveEvent<K, V>(notification
          .getKey(), value, notification.getCause());
        removalListener.onRemove(adapted);
      }
    }).build(loaderAdapter);
  }

  /**
   * Only positive timeout with a non-null unit and positive size are applied; zero or negative
   * leaves that limit off, e.g. maxSize 0 means unbounded.
   */
  public static CacheBuilder<Object, Object> fromSettings(LocalCacheSettings<?, ?> settings) {
    final CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();
    if (settings.isSoftValues()) {
      builder.softValues();
    }
    final long timeout = settings.getExpireTimeout();
    final TimeUnit unit = settings.getExpireTimeUnit();
    if (unit != null && timeout > 0) {
      if (settings.isExpireAfterWrite()) {
        builder.expireAfterWrite(timeout, unit);
      } else {
        builder.expireAfterAccess(timeout, unit);
      }
    }
    final int maxSize = settings.getMaxSize();
    if (maxSize > 0) {
      builder.maximumSize(maxSize);
    }
    final Integer concurrencyLevel = settings.getConcurrencyLevel();
    if (concurrencyLevel != null) {
      builder.concurrencyLevel(concurrencyLevel);
    }
    return builder;
  }

  @Override
  public <T> Locker<T> getLocker(String name, int lockCacheSize) {
    // The map is a plain HashMap, so the check-then-put must stay inside this block to keep one
    // locker per name.
    synchronized (myEntityLockerMap) {
      EntityLocker<T> locker = myEntityLockerMap.get(name);
      if (locker == null) {
        // Lock cache size is at least 10, e.g. a request for 3 gets 10. A name already present
        // returns the existing locker and ignores the new size.
        locker = new EntityLocker<T>(name, Math.max(lockCacheSize, 10), true);
        myEntityLockerMap.put(name, locker);
      }
      return locker;
    }
  }

  public static Cache.LoadException unwrapGuavaCacheException(ExecutionException e) throws Cache.LoadException,
    StructureRuntimeException
  {
    Throwable cause = e.getCause();
    // Restores the interrupt flag before converting, so callers up the stack can still see the
    // interruption.
    if (cause instanceof InterruptedException) {
      Thread.currentThread().interrupt();
      throw new StructureRuntimeException(cause);
    }
    // Always throws; the return type only lets callers write throw unwrap...(e).
    throw new Cache.LoadException(cause != null ? cause : e);
  }

  static class GuavaCacheAdapter<K, V> extends CacheConcurrentInvalidateLoadBugWorkaround<K, Option<V>, GuavaCacheAdapter.Tracer> implements Cache<K,V> {
    private final LoadingCache<K, Option<V>> myGuavaCache;
    private final String myName;

    public GuavaCacheAdapter(LoadingCache<K, Option<V>> cache, Loader<K, Option<V>> loader, Env cacheEnv, Tracer tracer, String name) {
      super(loader, true, name, cacheEnv, tracer);
      myGuavaCache = cache;
      myName = name;
    }

    @Override
    public V get(@NotNull K key) throws LoadException, StructureRuntimeException {
      try {
        return get0(key);
      } catch (UncheckedExecutionException e) {
        throw new StructureRuntimeException(e);
      } catch (ExecutionException e) {
        throw unwrapGuavaCacheException(e);
      }
    }

    /**
     * Absent entries and none() placeholders both count as misses and go through the locked reload
     * path; only a defined Option is a hit.
     */
    private V get0(K key) throws ExecutionException, LoadException {
      Option<V> v = myGuavaCache.asMap().get(key);
      if (isMissingOrDummy(v)) {
        v = invalidateAndGet(key, v);
      } else {
        myTracer.hit(key, v);
      }
      return v.get();
    }

    @Override
    protected boolean isInvalidated(K key, @Nullable Option<V> v) {
      return isMissingOrDummy(v);
    }

    @Contract("null -> true")
    private boolean isMissingOrDummy(@Nullable Option<V> v) {
      return v == null || !v.isDefined();
    }

    /**
     * Rechecks under the lock, since another thread may have loaded the value after the unlocked
     * miss. The placeholder must be invalidated first, or get() would return it instead of calling
     * the loader.
     */
    @Override
    protected Option<V> invalidateAndGetLocked(K key) throws ExecutionException {
      Option<V> v = myGuavaCache.asMap().get(key);
      if (isMissingOrDummy(v)) {
        myTracer.lockedMiss(key);
        myGuavaCache.invalidate(key);
        myTracer.lockedBetweenInvalidateAndGet();
        v = myGuavaCache.get(key);
      } else {
        myTracer.lockedHit(key, v);
      }
      return v;
    }

    @Override
    public boolean containsKey(@NotNull K key) {
      return !isMissingOrDummy(myGuavaCache.asMap().get(key));
    }

    /**
     * Stores none() instead of removing, so a load already in flight cannot silently reinstate an
     * entry that was just invalidated; readers treat none() as missing.
     */
    @Override
    protected void invalidate0(K key) {
      myGuavaCache.asMap().put(key, Option.none());
    }

    @Override
    protected void invalidateAll0() {
      try {
        myTracer.invalidateAll();
        lockAndInvalidateAll();
      } catch (StructureLockingException e) {
        log.warn("INCONSISTENCY WARNING: " + this + " could not invalidateAll() under lock. " +
          "Falling back to unlocked invalidateAll(). " +
          "If some values are being concurrently loaded now, they might be resurrected by their loaders.");
        myGuavaCache.invalidateAll();
      }
    }

    @Override
    protected void invalidateAllLocked() {
      myTracer.lockedInvalidateAll();
      myGuavaCache.invalidateAll();
    }

    @Override
    public Collection<K> getKeys() {
      // Snapshot copy, so iterating callers do not see concurrent changes; keys holding none()
      // placeholders are included.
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

      public void hit(Object key, Option<?> v) {
        if (myTraceEnabled) tlog.trace("{} hit {} = {}", myCacheDesc, key, v.get());
      }

      public void lockedHit(Object key, Option<?> v) {
        if (myTraceEnabled) tlog.trace("{} lhit {} = {}", myCacheDesc, key, v.get());
      }

      public void lockedMiss(Object key) {
        tlog.trace("{} lmiss {}", myCacheDesc, key);
      }

      public void lockedBetweenInvalidateAndGet() {
        
      }

      public void lockedInvalidateAll() {
        tlog.trace("{} linvall", myCacheDesc);
      }
    }
  }

  static class GuavaCacheLoaderAdapter<K, V> extends CacheLoader<K, Option<V>> implements Cache.Loader<K, Option<V>> {
    private final Cache.Loader<K, V> myLoader;

    private GuavaCacheLoaderAdapter(Cache.Loader<K, V> loader) {
      myLoader = loader;
    }

    @NotNull
    @Override
    public Option<V> load(@NotNull K key) throws Exception {
      return Option.some(myLoader.load(key));
    }
  }
}
