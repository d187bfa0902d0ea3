package com.almworks.jira.structure.api2g.attribute;

import org.jetbrains.annotations.Nullable;

/**
 * Values of attributes for rows of a forest.
 */
public interface RowValues {
  /** @return the value, or null if there is none or it was not loaded */
  @Nullable
  <T> T get(Long row, AttributeSpec<T> attribute);
}
