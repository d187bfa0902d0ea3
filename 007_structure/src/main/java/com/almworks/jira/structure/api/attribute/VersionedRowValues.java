package com.almworks.jira.structure.api.attribute;

import com.almworks.integers.LongSizedIterable;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.atlassian.annotations.PublicApi;

import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.LongFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Superinterface for latest row values. This interface is meant for internal use inside Structure
 * to help with issue-level filtering and other heuristics.
 */
@PublicApi
public interface VersionedRowValues extends RowValues {
  /**
   * Shared instance with zero versions, empty trails and null for every value.
   */
  public static final VersionedRowValues EMPTY = new EmptyVersionedRowValues();

  /**
   * @return Forest version for which these row values belong
   */
  @NotNull
  DataVersion getForestVersion();

  /**
   * @return Item version for which these row values are guaranteed to be actual.
   */
  @NotNull
  DataVersion getItemsVersion();

  /**
   * @return what the values of the attribute were computed from
   */
  @NotNull
  AttributeTrail getTrail(AttributeSpec<?> attribute);

  /**
   * Latest row values are read value by value ({@link #get}); the loaded value wraps what {@code get} returns.
   */
  @Override
  @Nullable
  default <T> LoadedValue<T> getLoadedValue(@Nullable Long key, @Nullable AttributeSpec<T> attribute) {
    T value = get(key, attribute);
    return value == null ? null : LoadedValue.of(AttributeValue.of(value));
  }

  /**
   * Latest row values are read value by value; they do not list their rows.
   */
  @Override
  default void consume(Function<AttributeSpec<?>, BiConsumer<LongSizedIterable, LongFunction<LoadedValue<?>>>> consumer) {
    throw new UnsupportedOperationException();
  }

  final class EmptyVersionedRowValues implements VersionedRowValues {
    @Override
    public @NotNull DataVersion getForestVersion() {
      return DataVersion.ZERO;
    }

    @Override
    public @NotNull DataVersion getItemsVersion() {
      return DataVersion.ZERO;
    }

    @Override
    public @NotNull AttributeTrail getTrail(AttributeSpec<?> attribute) {
      return AttributeTrail.EMPTY;
    }

    @Override
    public <T> T get(Long row, AttributeSpec<T> attribute) {
      // Every attribute reads as null for every row.
      return null;
    }


  }
}
