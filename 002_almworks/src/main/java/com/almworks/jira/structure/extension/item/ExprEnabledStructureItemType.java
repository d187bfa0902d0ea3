package com.almworks.jira.structure.extension.item;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.ComparableTuple;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.Collection;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>
 *   This interface can be implemented by an item type whose items expose fields to expressions.
 * </p>
 * <p>
 *   The field values for the item must be provided in the form of {@link com.almworks.jira.structure.expr.value.ExprValue ExprValue} objects,
 *   which can be built with {@link ExprValue#of} methods.
 * </p>
 */
public interface ExprEnabledStructureItemType<T> {
  /**
   * Retrieve a {@link ExprValue value} of field with the given name in the item. If no such field name exists,
   * return {@link com.almworks.jira.structure.expr.value.SpecialExprValue#UNDEFINED UNDEFINED}
   */
  @NotNull
  ExprValue getField(@NotNull ItemIdentity itemId, @NotNull T item, @NotNull String field, ExprFieldContext exprFieldContext);

  /**
   * Bulk-retrieve field value for a group of {@link ItemIdentity items}, if this is supported by the type.
   *
   * @param items     set of items, of the same, this, type
   * @param field     field name
   * @param consumer  receives the value for each item
   * @param exprFieldContext expression field context
   * @return {@code true} if bulk retrieval was done
   */
  default boolean bulkGetField(@NotNull Collection<ItemIdentity> items, @NotNull String field,
    @NotNull ExprFieldContext exprFieldContext,
    @NotNull BiConsumer<ItemIdentity, ExprValue> consumer)
  {
    // Returning false tells the caller no bulk retrieval happened, so it must fall back to calling
    // getField for each item; the consumer is never invoked here.
    return false;
  }

  /**
   * May return null, in which case the default getOrder sorts the item with ComparableTuple.NIL
   * instead of by text.
   */
  @Nullable
  String getDisplayText(@NotNull T item);

  /**
   * Default ordering is by display text; items without display text all get the same NIL tuple.
   */
  @NotNull
  default ComparableTuple getOrder(@NotNull T item) {
    String displayText = getDisplayText(item);
    return displayText == null ? ComparableTuple.NIL : ComparableTuple.of(displayText);
  }
}
