package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.expr.executor.ExprCacheAccessor;
import com.almworks.jira.structure.expr.executor.debug.ExprValuePeeper;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A parsed formula ready to run: what it reads (variables, aggregations, functions) and its evaluation for one row.
 */
public interface StructureExprExecutor {
  /** Names of the free variables the formula reads. */
  @NotNull
  Collection<String> getVariables();

  /** Aggregations of the formula by their text. */
  @NotNull
  Map<String, ExprAggregationWrapper> getAggregations();

  /** Functions the formula calls, by name. */
  @NotNull
  Map<String, ExprFunction> getFunctions();

  /**
   * Evaluates the formula; errors come back as an error value.
   *
   * @param valuePeeper sees the value of every node, for debugging; null when not debugging
   */
  @NotNull
  ExprValue execute(@NotNull ExprContext context, @NotNull ExprValueContext valueContext, @NotNull ExprCacheAccessor cacheAccessor,
    @Nullable ExprValuePeeper valuePeeper);

  /**
   * Dependencies from collectNuance of each known function the formula calls; unknown functions
   * add nothing, and a formula that fails to parse has none.
   */
  @NotNull
  ExprNuance getNuance();
}
