package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.row.StructureRow;

import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Computes the children's values from the parent's value (such as values inherited down the tree).
 */
public interface PropagateAttributeLoader<T> extends MultiRowAttributeLoader<T> {
  /**
   * @return the function that gives each child's value, or null if the children get no value
   */
  /** True if the loader gives a value to the imaginary super-root row above the roots (to propagate from it). */
  default boolean isLoadingSuperRoot() {
    // False by default, so no value is loaded for the super-root above the roots.
    return false;
  }

  /**
   * Returns a function that gives each child's value from the child row and its context. Null
   * means the children get no value.
   */
  @Nullable
  BiFunction<StructureRow, PropagateAttributeContext, AttributeValue<T>> loadChildren(@NotNull AttributeValue<T> parentValue,
    @NotNull PropagateAttributeContext.Parent context);
}
