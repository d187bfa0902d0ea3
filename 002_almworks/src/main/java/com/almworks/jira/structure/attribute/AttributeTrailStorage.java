package com.almworks.jira.structure.attribute;

import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.TrailItemSet;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.attribute.process.AttributeProcessException;
import com.almworks.jira.structure.util.functions.FunctionE;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The dependency trails of one attribute's values: for each key, the items beyond its own that its
 * value was calculated from ({@link TrailItemSet}). Trails of specific items form the direct trail
 * (item to keys); trails of item types or of all items form the global trail, which a change of a
 * matching item turns into an invalidation of every value. When the trails grow past a limit, they
 * are dropped and every value is invalidated once. Each invalidation through trails is remembered
 * with its sequence, so that the attributes depending on this one invalidate the same keys in the
 * same validation.
 */
abstract class AttributeTrailStorage<K, T> {
  /**
   * Counts item entries over all direct trails, not keys. A key whose trail names 3 items adds 3.
   */
  private static final int TRAIL_LIMIT = DarkFeatures.getInteger("structure.attribute.trailLimit", 100_000);

  private final AttributeSpec<T> mySpec;
  private final AttributeKey<T> myAttributeKey;
  private final Map<K, TrailItemSet> myTrails = new HashMap<>();
  private final Map<ItemIdentity, Set<K>> myDirectTrail = new HashMap<>();
  private final Map<K, TrailItemSet> myGlobalTrail = new HashMap<>();
  private int myTrailItemCount;
  private boolean myOverLimit;
  /** The storages of the attributes this one depends on that keep trails of the same kind of keys. */
  private List<AttributeTrailStorage<?, ?>> myDependencyTrails = Collections.emptyList();
  // the last invalidation through trails: its sequence, and its keys (null: all keys; none before the first)
  private int myTrailInvalidationSequence = -1;
  @Nullable
  private Set<K> myTrailInvalidatedKeys = new HashSet<>();

  AttributeTrailStorage(@NotNull AttributeLoaderInfo<T> loaderInfo, @NotNull AttributeKey<T> attributeKey) {
    mySpec = loaderInfo.getSpec();
    myAttributeKey = attributeKey;
  }

  public AttributeSpec<T> getSpec() {
    return mySpec;
  }

  @NotNull
  public AttributeKey<T> getAttributeKey() {
    return myAttributeKey;
  }

  /** Takes the trail storages of the attributes the loader depends on (those with a cached state). */
  public synchronized void initState(@NotNull AttributeLoaderInfo<?> loaderInfo,
    @NotNull FunctionE<AttributeLoaderInfo<?>, AttributeTrailStorage<?, ?>, AttributeProcessException> dependencyTrails)
    throws AttributeProcessException
  {
    List<AttributeTrailStorage<?, ?>> trails = new ArrayList<>();
    for (AttributeLoaderInfo<?> dependency : loaderInfo.getDependencies()) {
      if (dependency.hasCachedState()) {
        AttributeTrailStorage<?, ?> trail = dependencyTrails.apply(dependency);
        // Dependencies whose storage comes back null are left out.
        if (trail != null) trails.add(trail);
      }
    }
    myDependencyTrails = trails;
  }

  @NotNull
  List<AttributeTrailStorage<?, ?>> getDependencyTrails() {
    return myDependencyTrails;
  }

  /** Records the trail of the key's value, replacing the one recorded before; null or empty: no trail. */
  public synchronized void recordTrail(K key, @Nullable TrailItemSet trail) {
    // The old trail is removed first, so a replaced trail neither leaves stale direct entries nor
    // counts its items twice. It is removed even when the new one is not recorded.
    removeTrail(key);
    // Once over the limit, nothing is recorded until invalidateThroughLimit clears the trails.
    if (trail == null || trail.isEmpty() || myOverLimit) return;
    Set<ItemIdentity> items = specificItems(trail);
    if (items == null) {
      myGlobalTrail.put(key, trail);
    } else {
      for (ItemIdentity item : items) {
        myDirectTrail.computeIfAbsent(item, i -> new HashSet<>()).add(key);
      }
      // With the default limit, the record that takes the count to 100,001 sets the flag and stops
      // recording.
      myTrailItemCount += items.size();
      if (myTrailItemCount > TRAIL_LIMIT) {
        myOverLimit = true;
        return;
      }
    }
    myTrails.put(key, trail);
  }

  private void removeTrail(K key) {
    TrailItemSet old = myTrails.remove(key);
    if (old == null) return;
    // A global trail has no direct entries, so nothing more is removed.
    if (myGlobalTrail.remove(key) != null) return;
    Set<ItemIdentity> items = specificItems(old);
    if (items == null) return;
    for (ItemIdentity item : items) {
      Set<K> keys = myDirectTrail.get(item);
      // The count goes down only for an entry that was really there, so it stays equal to the
      // number of direct entries.
      if (keys != null && keys.remove(key)) {
        myTrailItemCount--;
        // Items with no keys left are dropped, so the map holds only items some trail names.
        if (keys.isEmpty()) myDirectTrail.remove(item);
      }
    }
  }

  /** The items of a trail of specific items; null for a trail of types or of all items. */
  @Nullable
  private static Set<ItemIdentity> specificItems(TrailItemSet trail) {
    if (trail instanceof TrailItemSet.OneItem) return Collections.singleton(((TrailItemSet.OneItem) trail).getItem());
    if (trail instanceof TrailItemSet.SpecificItems) return ((TrailItemSet.SpecificItems) trail).getItems();
    return null;
  }

  private void clearTrails() {
    myTrails.clear();
    myDirectTrail.clear();
    myGlobalTrail.clear();
    myTrailItemCount = 0;
    myOverLimit = false;
  }

  private void rememberTrailInvalidation(@Nullable Collection<K> keys, int version) {
    // A new sequence starts a new set; calls at the same sequence add up. For example, {a} and
    // then {b} at sequence 5 give {a, b}, and a later null at 5 gives "all".
    if (myTrailInvalidationSequence != version) {
      myTrailInvalidationSequence = version;
      myTrailInvalidatedKeys = new HashSet<>();
    }
    if (keys == null) {
      // Once "all" is recorded for a sequence, later keys at that sequence leave it at "all".
      myTrailInvalidatedKeys = null;
    } else if (myTrailInvalidatedKeys != null) {
      myTrailInvalidatedKeys.addAll(keys);
    }
  }

  /** The keys invalidated through trails at the sequence: empty if none, null if all. */
  @Nullable
  synchronized Set<K> getTrailInvalidatedKeys(int version) {
    if (myTrailInvalidationSequence != version) return Collections.emptySet();
    // Returns a copy, so the caller can go over it outside this lock while keys are added.
    return myTrailInvalidatedKeys == null ? null : new HashSet<>(myTrailInvalidatedKeys);
  }

  /** The last sequence at which values were invalidated through trails, or -1. */
  synchronized int getTrailInvalidationSequence() {
    return myTrailInvalidationSequence;
  }

  /** Trails over the limit: every value is invalidated and the trails are dropped; true if so. */
  public synchronized boolean invalidateThroughLimit(@Nullable AttributeValueStorage<K, T> values, int version) {
    if (!myOverLimit) return false;
    if (values != null) values.invalidateAll(version);
    // Clearing also resets the over-limit flag, so recording starts again after this.
    clearTrails();
    rememberTrailInvalidation(null, version);
    return true;
  }

  /** A changed item that a type or all-items trail covers invalidates every value; true if so. */
  public synchronized boolean invalidateThroughGlobalTrail(@Nullable AttributeValueStorage<K, T> values,
    @NotNull Collection<ItemIdentity> changedItems, int version)
  {
    // One matching trail is enough. All trails are dropped, since every value is now outdated.
    for (TrailItemSet trail : myGlobalTrail.values()) {
      if (trail.containsAny(changedItems)) {
        if (values != null) values.invalidateAll(version);
        clearTrails();
        rememberTrailInvalidation(null, version);
        return true;
      }
    }
    return false;
  }

  /** Gives the keys whose trails name one of the changed items (their trails are dropped with them). */
  public synchronized void invalidateValuesThroughDirectTrail(@NotNull Collection<ItemIdentity> changedItems,
    @NotNull Consumer<K> invalidatedKeys)
  {
    Set<K> keys = new HashSet<>();
    for (ItemIdentity item : changedItems) {
      Set<K> itemKeys = myDirectTrail.get(item);
      if (itemKeys != null) keys.addAll(itemKeys);
    }
    if (keys.isEmpty()) return;
    for (K key : keys) {
      // The key's whole trail is dropped, so a later change to any of its items does not
      // invalidate it again until a new trail is recorded.
      removeTrail(key);
      invalidatedKeys.accept(key);
    }
  }

  /** Invalidates the values through the limit, the global and the direct trails; true if any value was invalidated. */
  public synchronized boolean invalidateThroughTrail(@Nullable AttributeValueStorage<K, T> values,
    @NotNull Collection<ItemIdentity> changedItems, int version)
  {
    // The limit is checked first. Either check invalidates every value, so the direct trail is not
    // needed after them.
    if (invalidateThroughLimit(values, version) || invalidateThroughGlobalTrail(values, changedItems, version)) {
      return true;
    }
    List<K> keys = new ArrayList<>();
    invalidateValuesThroughDirectTrail(changedItems, keys::add);
    if (keys.isEmpty()) return false;
    if (values != null) values.invalidateValues(keys, version);
    // Remembered at this sequence, so the attributes that depend on this one invalidate the same
    // keys.
    rememberTrailInvalidation(keys, version);
    return true;
  }

  /** Invalidates here the keys that the dependency invalidated through its trails at this sequence. */
  public void invalidateByDependencyTrailUpdate(@Nullable AttributeValueStorage<K, T> values,
    @NotNull AttributeTrailStorage<K, ?> dependency, int version)
  {
    // Values are invalidated outside this storage's lock; only remembering the invalidation takes
    // it.
    invalidateByDependencyTrailUpdate(dependency, version, key -> {
      if (values != null) values.invalidateValue(key, version);
      synchronized (this) {
        rememberTrailInvalidation(Collections.singleton(key), version);
      }
    }, () -> {
      if (values != null) values.invalidateAll(version);
      synchronized (this) {
        rememberTrailInvalidation(null, version);
      }
    });
  }

  /** Gives the keys that the dependency invalidated through its trails in its last invalidation (all: the runnable). */
  public void invalidateByDependencyTrailUpdate(@NotNull AttributeTrailStorage<K, ?> dependency,
    @NotNull Consumer<K> keysInvalidator, @NotNull Runnable allInvalidator)
  {
    // Uses the dependency's last invalidation, whatever its sequence; the other overload asks for
    // a given sequence.
    invalidateByDependencyTrailUpdate(dependency, dependency.getTrailInvalidationSequence(), keysInvalidator, allInvalidator);
  }

  /** Gives the keys that the dependency invalidated through its trails at the sequence (all: the runnable). */
  private void invalidateByDependencyTrailUpdate(@NotNull AttributeTrailStorage<K, ?> dependency, int version,
    @NotNull Consumer<K> keysInvalidator, @NotNull Runnable allInvalidator)
  {
    // An empty set, meaning nothing at this sequence, makes no calls; null means all keys.
    Set<K> keys = dependency.getTrailInvalidatedKeys(version);
    if (keys == null) {
      allInvalidator.run();
    } else {
      keys.forEach(keysInvalidator);
    }
  }

  /** Trails of row values. */
  static class RowBased<T> extends AttributeTrailStorage<Long, T> {
    RowBased(@NotNull AttributeLoaderInfo<T> loaderInfo, @NotNull AttributeKey<T> attributeKey) {
      super(loaderInfo, attributeKey);
    }

    /** Gives the rows of the items that the item attribute it depends on invalidated through its trails. */
    public void invalidateByItemBasedDependencyTrailUpdate(@NotNull ItemBased<?> dependency,
      @NotNull ItemToForestRowMap itemToForestRowMap, @NotNull Consumer<Long> keysInvalidator, @NotNull Runnable allInvalidator)
    {
      // Each item is mapped to its rows in the forest, so an item in several rows invalidates each
      // of them.
      Set<ItemIdentity> items = dependency.getTrailInvalidatedKeys(dependency.getTrailInvalidationSequence());
      if (items == null) {
        allInvalidator.run();
        return;
      }
      for (ItemIdentity item : items) {
        for (LongIterator it : itemToForestRowMap.getRows(item)) {
          keysInvalidator.accept(it.value());
        }
      }
    }
  }

  /** Trails of item values. */
  static class ItemBased<T> extends AttributeTrailStorage<ItemIdentity, T> {
    ItemBased(@NotNull AttributeLoaderInfo<T> loaderInfo, @NotNull AttributeKey<T> attributeKey) {
      super(loaderInfo, attributeKey);
    }
  }
}
