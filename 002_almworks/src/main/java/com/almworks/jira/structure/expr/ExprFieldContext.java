package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.expr.executor.ExprCacheAccessor;

import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;

/**
 * What an item type needs to give a field of an item to a formula.
 */
public interface ExprFieldContext {
  /**
   * The time zone dates are shown in.
   */
  @NotNull
  TimeZone getTimeZone();

  /**
   * Where values that are costly to get (items' field values) are kept for the rest of the calculation; by default
   * nothing is kept.
   */
  @NotNull
  default ExprCacheAccessor getCacheAccessor() {
    // By default every read fetches the value anew; override to keep values for the rest of the
    // calculation.
    return ExprCacheAccessor.NO_CACHING;
  }
}
