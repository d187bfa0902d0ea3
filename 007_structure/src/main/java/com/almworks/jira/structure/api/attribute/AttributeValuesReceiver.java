package com.almworks.jira.structure.api.attribute;

import com.almworks.integers.LongSet;

import org.jetbrains.annotations.NotNull;

/**
 * Takes attribute values as a load delivers them, column by column.
 */
public interface AttributeValuesReceiver {
  <T> void receiveValues(@NotNull AttributeSpec<T> attributeSpec, @NotNull ValueColumn<Long, T> values);

  /** Called once all values of the attribute were handed to {@link #receiveValues}. */
  default void valuesReady(@NotNull AttributeSpec<?> attributeSpec) {}

  /**
   * Ignored unless overridden.
   */
  default void receiveMeta(@NotNull ValuesMeta meta) {}

  /** The rows the user may not see. */
  default void receiveInaccessibleRows(@NotNull LongSet rows) {}

  /** True when the receiver no longer wants values, so the load can stop. */
  default boolean isCancelled() {
    // Never cancelled unless overridden.
    return false;
  }
}
