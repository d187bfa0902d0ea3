package com.almworks.structure.gantt.estimate;

import java.time.Duration;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CustomFieldDurationConverter<T> extends DurationAdjuster {

  /**
   * Falls back to zero when the value cannot be converted, so the result is never null.
   */
  default @NotNull Duration fromFieldValue(@NotNull T value) {
    return fromFieldValue(value, Duration.ZERO);
  }

  /**
   * A non-null default guarantees a non-null result, so a null default is the only way to get null
   * back.
   */
  @Contract("_,!null->!null")
  @Nullable
  Duration fromFieldValue(@Nullable T value, @Nullable Duration defaultValue);

  /**
   * Convert {@code value} to {@link Duration}, return {@code null} when {@code value} cannot be converted
   * @param value
   *        value to convert to {@link Duration}
   * @return {@code value} converted to {@link Duration} or {@code null} otherwise
   */
  default @Nullable Duration fromFieldValueUnsafe(@NotNull T value) {
    // Passing a null default makes an unconvertible value come back as null instead of zero.
    return fromFieldValue(value, null);
  }

  @NotNull
  String toFieldValue(@Nullable Duration duration);

  /**
   * Returns null unless an implementation overrides it.
   */
  default @Nullable Double getStoryPoints(@Nullable T value) {
    return null;
  }
}
