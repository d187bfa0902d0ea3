package com.almworks.jira.structure.attribute;

import com.almworks.integers.LongIterable;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.attribute.process.AttributeProcessException;

import java.util.Collection;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class that captures internal state of an attribute to support the following:
 *
 * <ul>
 *   <li>value storage and retrieval</li>
 *   <li>dependency trail lookups and invalidation</li>
 * </ul>
 * This class is parametrized by type of input key and type of output value.
 * Subclasses:
 * <ul>
 *   <li>{@link RowBased}, keyed by forest row</li>
 *   <li>{@link ItemBased}, keyed by {@link ItemIdentity}</li>
 * </ul>
 */
abstract class CachedAttributeState<K, T> {
  /**
   * A storage for values, <em>optional</em>: if caching is not allowed for the attribute, there is no
   * storage instance and values are not cached.
   * Consider the {@link #getValue} method to look at the contract
   */
  @Nullable
  private final AttributeValueStorage<K,T> myValueStorage;
  /**
   * The storage to handle dependency trails.
   * There always exists a storage instance
   */
  @NotNull
  protected final AttributeTrailStorage<K,T> myTrailStorage;

  /**
   * Value storage exists only when the loader allows caching. All the value methods below treat a
   * null storage as no values: reads return null and invalidations do nothing.
   */
  protected CachedAttributeState(@NotNull ValueCacheListener valueCacheListener, @NotNull AttributeLoaderInfo<T> loaderInfo,
    @NotNull AttributeTrailStorage<K,T> trailStorage)
  {
    if(loaderInfo.isCachingAllowed()) {
      myValueStorage = AttributeValueStorage.createCached(valueCacheListener);
    } else {
      myValueStorage = null;
    }
    myTrailStorage = trailStorage;
  }

  public AttributeSpec<T> getSpec() {
    return myTrailStorage.getSpec();
  }

  @NotNull
  public AttributeKey<T> getAttributeKey() {
    return myTrailStorage.getAttributeKey();
  }

  @Nullable
  public CachedValue<T> getValue(K key) {
    return myValueStorage != null ? myValueStorage.getValue(key) : null;
  }

  /**
   * Creates a value column backed by the trail storage. If values are not cached, the storage is
   * taken from the given uncached storage provider.
   */
  @NotNull
  public CachedValueColumn<K, T> toValueColumn(Function<AttributeKey<T>, AttributeValueStorage<K,T>> uncachedStorageProvider) {
    if(myValueStorage != null) {
      return new TrailBasedCachedValueColumn<>(myValueStorage, myTrailStorage);
    }
    // Without cached values, the storage comes from the provider, keyed by this attribute. The
    // trail storage is still this state's own.
    return new TrailBasedCachedValueColumn<>(uncachedStorageProvider.apply(getAttributeKey()), myTrailStorage);
  }

  public void visitCachedValues(CachedValueVisitor visitor) {
    if(myValueStorage != null) {
      myValueStorage.visitCachedValues(visitor);
    }
  }

  public void invalidateValues(Iterable<K> entityIds, int version) {
    if(myValueStorage != null) {
      myValueStorage.invalidateValues(entityIds, version);
    }
  }

  public void invalidateAll(int version) {
    if(myValueStorage != null) {
      myValueStorage.invalidateAll(version);
    }
  }

  /**
   * Version of {@link #invalidateValues} method taking packed long keys.
   */
  public void invalidateValues(LongIterable longKeys, int version) {
    if(myValueStorage != null) {
      myValueStorage.invalidateValues(longKeys, version);
    }
  }

  /**
   * Initializes the state by the provided loaderInfo, performing {@link AttributeTrailStorage#initState} for the
   * trail storage.
   */
  public void initState(AttributeLoaderInfo<?> loaderInfo, BaseValueCache.StateProvider stateProvider) throws AttributeProcessException {
    // Dependency states are resolved through the provider, and only their trail storage is handed
    // to the trail init. This may recursively initialize those states.
    myTrailStorage.initState(loaderInfo, (info) -> stateProvider.getState(info).myTrailStorage);
  }


  /**
   * Invalidates values through the trails of the changed items.
   * See {@link AttributeTrailStorage#invalidateThroughTrail}.
   */
  public boolean invalidateThroughTrail(Collection<ItemIdentity> changedItems, int version) {
    // myValueStorage may be null here and in the other trail calls below. The trail storage
    // receives it as is.
    return myTrailStorage.invalidateThroughTrail(myValueStorage, changedItems, version);
  }

  /**
   * Invalidates values through the limit trail.
   */
  public boolean invalidateThroughLimit(int limit) {
    return myTrailStorage.invalidateThroughLimit(myValueStorage, limit);
  }

  /**
   * Passes keys found by the direct trail of the changed items to the given consumer.
   */
  public void invalidateValuesThroughDirectTrail(Collection<ItemIdentity> changedItems, Consumer<K> invalidatedKeysConsumer) {
    myTrailStorage.invalidateValuesThroughDirectTrail(changedItems, invalidatedKeysConsumer);
  }

  /**
   * See {@link AttributeTrailStorage#invalidateThroughGlobalTrail} JavaDoc.
   */
  public boolean invalidateThroughGlobalTrail(Collection<ItemIdentity> changedItems, int version) {
    return myTrailStorage.invalidateThroughGlobalTrail(myValueStorage, changedItems, version);
  }

  public void invalidateByDependencyTrailUpdate(@NotNull CachedAttributeState<K, ?> dependencyCache, int version) {
    // Both states must share the same key type K. Only the dependency's trail storage is
    // consulted.
    myTrailStorage.invalidateByDependencyTrailUpdate(myValueStorage, dependencyCache.myTrailStorage, version);
  }

  public void invalidateByDependencyTrailUpdate(CachedAttributeState<K, ?> dependencyCache,
    Consumer<K> keysInvalidator, Runnable allInvalidator)
  {
    // Invalidation is reported through callbacks, for single keys and for everything, instead of
    // being applied to value storage.
    myTrailStorage.invalidateByDependencyTrailUpdate(dependencyCache.myTrailStorage, keysInvalidator, allInvalidator);
  }



  /**
   * Cached attribute state keyed by forest row.
   */
  public static class RowBased<T> extends CachedAttributeState<Long, T> {
    private final Set<ForestDependency> myDependenciesTypes;
    private final boolean myNonUniqueItemsRelated;

    public RowBased(ValueCacheListener valueCacheListener, AttributeLoaderInfo<T> loaderInfo, @NotNull AttributeKey<T> attributeKey) {
      super(valueCacheListener, loaderInfo, new AttributeTrailStorage.RowBased<>(loaderInfo, attributeKey));
      myDependenciesTypes = loaderInfo.getForestDependencies();
      // Set by an exact match of the spec id against this literal.
      myNonUniqueItemsRelated = "-non-unique-items".equals(loaderInfo.getSpec().getId());
    }

    public Set<ForestDependency> getDependenciesTypes() {
      return myDependenciesTypes;
    }

    public boolean isNonUniqueItemsRelated() {
      return myNonUniqueItemsRelated;
    }

    public void invalidateByItemBasedDependencyTrailUpdate(CachedAttributeState.ItemBased<?> dependencyCache,
      ItemToForestRowMap itemToForestRowMap, Consumer<Long> keysInvalidator, Runnable allInvalidator)
    {
      // The casts hold because the RowBased and ItemBased constructors always create trail storage
      // of the matching kind.
      @SuppressWarnings("unchecked") AttributeTrailStorage.RowBased<T> trailStorage =
        (AttributeTrailStorage.RowBased<T>)myTrailStorage;
      AttributeTrailStorage.ItemBased<?> dependencyTrailStorage =
        (AttributeTrailStorage.ItemBased<?>)dependencyCache.myTrailStorage;
      // ItemToForestRowMap maps item changes in the dependency onto the row keys of this state.
      trailStorage.invalidateByItemBasedDependencyTrailUpdate(dependencyTrailStorage, itemToForestRowMap,
        keysInvalidator, allInvalidator);
    }
  }


  /**
   * Cached attribute state based on {@link ItemIdentity}.
   */
  public static class ItemBased<T> extends CachedAttributeState<ItemIdentity, T> {
    public ItemBased(ValueCacheListener valueCacheListener, AttributeLoaderInfo<T> loaderInfo, @NotNull AttributeKey<T> attributeKey) {
      super(valueCacheListener, loaderInfo, new AttributeTrailStorage.ItemBased<>(loaderInfo, attributeKey));
    }
  }
}
