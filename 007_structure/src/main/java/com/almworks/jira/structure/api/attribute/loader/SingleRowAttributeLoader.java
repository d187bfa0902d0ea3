package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.row.StructureRow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Loads a row's value from the row alone (not from other rows of the forest).
 */
public interface SingleRowAttributeLoader<T> extends RowAttributeLoader<T> {
  /**
   * Uses the row and its context alone. Values from other rows need a multi-row loader.
   */
  @Nullable
  AttributeValue<T> loadValue(@NotNull StructureRow row, @NotNull SingleRowAttributeContext context);
}
