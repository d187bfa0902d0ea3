package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.jira.structure.api.attribute.AttributeValue;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Computes a row's value from its children's values (such as sums over the subtree).
 */
public interface AggregateAttributeLoader<T> extends MultiRowAttributeLoader<T> {
  /**
   * Called for a row with one value per child, in the order of context.getChildren().
   */
  @Nullable
  AttributeValue<T> loadValue(@NotNull List<AttributeValue<T>> childrenValues, @NotNull AggregateAttributeContext context);
}
