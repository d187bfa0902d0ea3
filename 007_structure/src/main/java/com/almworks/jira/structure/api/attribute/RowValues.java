package com.almworks.jira.structure.api.attribute;

import com.almworks.integers.LongSizedIterable;

import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.LongFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Values of attributes for rows (or items), as loaded by {@link StructureAttributeService}.
 */
public interface RowValues {
  /**
   * Holds nothing: every lookup returns null and consume calls nothing.
   */
  RowValues EMPTY = new RowValues() {
    @Nullable
    public <T> LoadedValue<T> getLoadedValue(@Nullable Long key, @Nullable AttributeSpec<T> attribute) {
      return null;
    }

    public void consume(Function<AttributeSpec<?>, BiConsumer<LongSizedIterable, LongFunction<LoadedValue<?>>>> consumer) {
    }

    @Override
    public String toString() {
      return "RowValues.EMPTY";
    }
  };

  /**
   * @return the loaded value, or null if the attribute was not loaded for the row
   */
  @Nullable
  <T> LoadedValue<T> getLoadedValue(@Nullable Long key, @Nullable AttributeSpec<T> attribute);

  /**
   * Passes each attribute's values to the consumer that the function gives for the attribute (none if it gives null):
   * the rows that have values, and a lookup of the value by row.
   */
  void consume(Function<AttributeSpec<?>, BiConsumer<LongSizedIterable, LongFunction<LoadedValue<?>>>> consumer);

  /**
   * @return the value, or null if it is not loaded or not defined
   */
  @Nullable
  default <T> T get(@Nullable Long key, @Nullable AttributeSpec<T> attribute) {
    // Null both when not loaded and for any state without a value (undefined, error, absent,
    // inaccessible); use getValue to tell them apart.
    AttributeValue<T> value = getValue(key, attribute);
    return value == null ? null : value.getValue();
  }

  /**
   * @return the attribute value, or null if it is not loaded
   */
  @Nullable
  default <T> AttributeValue<T> getValue(@Nullable Long key, @Nullable AttributeSpec<T> attribute) {
    LoadedValue<T> loaded = getLoadedValue(key, attribute);
    // Outdated values are returned too; only getLoadedValue tells whether a value is outdated.
    return loaded == null ? null : loaded.getValue();
  }

  /**
   * The same as {@link #getValue}.
   */
  @Nullable
  default <T> AttributeValue<T> getAttributeValue(@Nullable Long key, @Nullable AttributeSpec<T> attribute) {
    return getValue(key, attribute);
  }
}
