package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.jira.structure.api.attribute.AttributeValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Computes a row's value from the value of the preceding row in the forest (such as running totals).
 */
public interface ScanningAttributeLoader<T> extends MultiRowAttributeLoader<T> {
  /**
   * An AttributeValue is always passed. Before the first row, it holds null.
   */
  @Nullable
  AttributeValue<T> loadValue(@NotNull AttributeValue<T> precedingValue, @NotNull ScanningAttributeContext context);
}
