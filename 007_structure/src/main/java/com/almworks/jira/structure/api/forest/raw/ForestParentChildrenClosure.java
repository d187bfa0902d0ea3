package com.almworks.jira.structure.api.forest.raw;

import com.almworks.integers.LongList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Folds a forest from the leaves upwards: each row is visited with its children and the carry that
 * {@link #combine} built from the values of those children.
 *
 * @param <T> the value computed for a row
 * @param <C> the carry built from the values of the siblings
 */
public interface ForestParentChildrenClosure<T, C> {
  /**
   * Computes a row's value once all its children are done; carry holds their combined values.
   */
  T visitRow(@NotNull ForestIterationControl fold, long row, @NotNull LongList children, @Nullable C carry);

  /**
   * Adds one child's value to the carry of its siblings; the returned carry goes to the next
   * combine and, at last, to the parent's visitRow.
   */
  C combine(@NotNull ForestIterationControl fold, T value, @Nullable C carry);
}
