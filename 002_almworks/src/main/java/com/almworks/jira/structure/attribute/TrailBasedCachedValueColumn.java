package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.loader.TrailItemSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A value column whose values' trails are recorded in the attribute's trail storage. */
class TrailBasedCachedValueColumn<K, T> implements CachedValueColumn<K, T> {
  private final AttributeValueStorage<K, T> myStorage;
  /**
   * Trails are kept apart from values. Value calls go only to myStorage, and trails only to
   * myTrailStorage.
   */
  private final AttributeTrailStorage<K, T> myTrailStorage;

  TrailBasedCachedValueColumn(AttributeValueStorage<K, T> storage, AttributeTrailStorage<K, T> trailStorage) {
    myStorage = storage;
    myTrailStorage = trailStorage;
  }

  @Nullable
  @Override
  public CachedValue<T> getValue(K key) {
    return myStorage.getValue(key);
  }

  @Nullable
  @Override
  public CachedValue<T> getValueAndMarkUsed(K key, int generation) {
    return myStorage.getValueAndMarkUsed(key, generation);
  }

  @NotNull
  @Override
  public CachedValue<T> collectValueBeforeLoading(K key, int sequence, int generation) {
    return myStorage.collectValueBeforeLoading(key, sequence, generation);
  }

  @NotNull
  @Override
  public CachedValue<T> updateValue(K key, @NotNull CachedValue<T> value) {
    return myStorage.updateValue(key, value);
  }

  @Override
  public void recordTrail(K key, @Nullable TrailItemSet trail) {
    // The value storage is not touched when a trail is recorded.
    myTrailStorage.recordTrail(key, trail);
  }
}
