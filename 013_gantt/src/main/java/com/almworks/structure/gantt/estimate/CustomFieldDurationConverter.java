/*
 * Converts between a custom field's raw value and a Duration in both directions; it can also
 * derive story points, which default to null.
 */
package com.almworks.structure.gantt.estimate;

import java.time.Duration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CustomFieldDurationConverter<T> {
    @NotNull
    Duration fromFieldValue(@NotNull T fieldValue);
    @NotNull
    String toFieldValue(@Nullable Duration estimate);

    @Nullable
    default Double getStoryPoints(@Nullable T value) {
        return null;
    }
}
