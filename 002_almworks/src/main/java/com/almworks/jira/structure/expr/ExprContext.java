package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.ComparableTuple;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.math.BigDecimal;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a formula reads from the place it runs in: conversions of values (items are rendered by
 * the context) and the fields of items.
 */
public interface ExprContext {
  /**
   * The value as a single string, or null when it has none.
   */
  @Nullable
  String getStringValue(@NotNull ExprValue value);

  /**
   * The value as text, arrays joined; null for undefined and errors.
   */
  @Nullable
  String getStringRepresentation(@NotNull ExprValue value);

  /**
   * Null when the value does not convert to a number.
   */
  @Nullable
  BigDecimal getNumberValue(@NotNull ExprValue value);

  /**
   * The sort key of the value.
   */
  @NotNull
  ComparableTuple getOrder(@NotNull ExprValue value);

  /**
   * Never null: a missing field still gives a value.
   */
  @NotNull
  ExprValue getFieldValue(@NotNull ItemIdentity item, @NotNull String field);

  @NotNull
  List<ExprValue> getFieldValues(@NotNull List<ItemIdentity> items, @NotNull String field);
}
