package com.almworks.jira.structure.api.attribute;

import org.jetbrains.annotations.Nullable;

/**
 * Loaded values of one attribute, looked up by key (a row id or an item).
 */
public interface ValueColumn<K, T> {
  /** The value loaded for the key, or null when the column holds none. */
  @Nullable
  LoadedValue<T> getValue(K key);
}
