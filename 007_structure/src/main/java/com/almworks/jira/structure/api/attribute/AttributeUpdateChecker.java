package com.almworks.jira.structure.api.attribute;

import com.almworks.integers.LongList;

import org.jetbrains.annotations.NotNull;

/**
 * Tells whether attribute values loaded earlier for the given rows may have changed since.
 */
@FunctionalInterface
public interface AttributeUpdateChecker {
  /**
   * Answers for the given rows together, not row by row.
   */
  boolean hasUpdate(@NotNull LongList rows);
}
