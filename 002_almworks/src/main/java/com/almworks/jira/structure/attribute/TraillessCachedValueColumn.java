package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.loader.TrailItemSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A value column over a storage that keeps no dependency trails (the attribute has no cached state). */
class TraillessCachedValueColumn<K, T> implements CachedValueColumn<K, T> {
  /**
   * Every value call goes to the storage unchanged. Only recordTrail differs from the trail-based
   * column.
   */
  private final AttributeValueStorage<K, T> myStorage;

  TraillessCachedValueColumn(AttributeValueStorage<K, T> storage) {
    myStorage = storage;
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

  /**
   * The trail is dropped: this column keeps it nowhere.
   */
  @Override
  public void recordTrail(K key, @Nullable TrailItemSet trail) {
    // nothing depends on trails of this attribute's values
  }
}
