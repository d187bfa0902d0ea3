package com.almworks.jira.structure.structure2x;

import com.almworks.integers.LongList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An upward fold of a 2.x forest: each issue is visited with its children and what its children's values combined into;
 * the value of a row is combined into its parent's carry.
 */
public interface Structure2xForestParentChildrenClosure<T, C> {
  /**
   * Returns the issue's value; carry is null when no child value has been combined into it.
   */
  T visitIssue(@NotNull Structure2xForestFoldControl fold, long issue, @NotNull LongList children, @Nullable C carry);

  /**
   * Returns the carry that replaces the one given; the carry given may be null.
   */
  C combine(@NotNull Structure2xForestFoldControl fold, T value, @Nullable C carry);
}
