package com.almworks.jira.structure.attribute;

import org.jetbrains.annotations.NotNull;

/**
 * Visits the values held in a value cache and says which of them stay.
 */
@FunctionalInterface
public interface CachedValueVisitor<T> {
  /**
   * REMOVE drops the visited value from the cache; KEEP leaves it.
   */
  enum Action {
    KEEP,
    REMOVE
  }

  @NotNull
  Action visit(@NotNull CachedValue<T> value);
}
