package com.almworks.jira.structure.api.attribute.loader.reduce;

import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Combines values of an aggregate: the children's values among themselves, and the row's own value with them.
 */
public interface ValueReducer<T> {
  /** Combines values (nulls are to be skipped); null if there is nothing. */
  @Nullable
  T reduce(@NotNull List<T> values);

  /** The row's own value combined with the already reduced children's value (strict reduction). */
  @Nullable
  T merge(@NotNull Supplier<T> self, @NotNull Supplier<T> reduced);

  /** The row's own value combined with the children's values. */
  @Nullable
  T merge(Supplier<T> self, List<T> values);
}
