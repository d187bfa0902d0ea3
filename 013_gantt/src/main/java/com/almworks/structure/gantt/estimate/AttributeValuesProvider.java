package com.almworks.structure.gantt.estimate;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import org.jetbrains.annotations.Nullable;

/**
 * Values of attributes of rows, as the estimate providers and bar attribute providers read them.
 * A null row or spec gives null.
 */
public interface AttributeValuesProvider {
  /**
   * Returns the value in the attribute's format T, or null.
   */
  @Nullable
  <T> T get(@Nullable Long row, @Nullable AttributeSpec<T> attribute);
}
