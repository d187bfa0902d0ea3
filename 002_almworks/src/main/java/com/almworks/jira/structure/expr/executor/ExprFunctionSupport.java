/*
 * Extends the public argument interface with what built-in functions need beyond their arguments:
 * shared services, field lookups on items, raw conversion of values to string, number and sort
 * order, the user's time zone and the expression cache. ExprFunctionArgumentsImpl implements it
 * and delegates conversions and field lookups to its ExprContext.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.ComparableTuple;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.math.BigDecimal;
import java.util.List;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ExprFunctionSupport extends ExprFunctionArguments {
  @NotNull
  ExprFunctionServices services();

  @NotNull ExprValue getFieldValue(@NotNull ItemIdentity item, @NotNull String fieldName);

  @NotNull List<ExprValue> getFieldValues(@NotNull List<ItemIdentity> items, @NotNull String fieldName);

  /**
   * The Internal methods convert a value already in hand rather than an argument index.
   */
  @Nullable String getStringValueInternal(@NotNull ExprValue v);

  @Nullable String getStringRepresentationInternal(@NotNull ExprValue value);

  @Nullable BigDecimal getNumberValueInternal(@NotNull ExprValue value);

  @NotNull ComparableTuple getOrderInternal(@NotNull ExprValue v);

  @NotNull TimeZone getUserTimeZone();

  @NotNull
  ExprCacheAccessor getCacheAccessor();
}
