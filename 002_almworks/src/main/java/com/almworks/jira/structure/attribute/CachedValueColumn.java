package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.loader.TrailItemSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The values of one attribute that a load reads and writes, by key (a row id or an item): the
 * cached values for attributes whose values may be cached, else the load's own storage.
 */
public interface CachedValueColumn<K, T> extends com.almworks.jira.structure.api.attribute.ValueColumn<K, T> {
  /**
   * Narrows the return type to the cached value, so callers can read its sequences and outdated
   * state; null when the key has no value.
   */
  @Nullable
  @Override
  CachedValue<T> getValue(K key);

  /** The value, marked as used by a load of the given generation. */
  @Nullable
  CachedValue<T> getValueAndMarkUsed(K key, int generation);

  /** The value before it is (re)calculated, marked as used; an absent, outdated value when there is none. */
  @NotNull
  CachedValue<T> collectValueBeforeLoading(K key, int sequence, int generation);

  /** Stores a calculated value; returns the value as stored (see {@link CachedValue#supersede}). */
  @NotNull
  CachedValue<T> updateValue(K key, @NotNull CachedValue<T> value);

  /** Records the items the value of the key was calculated from, beyond its own item (null or empty: none). */
  void recordTrail(K key, @Nullable TrailItemSet trail);
}
