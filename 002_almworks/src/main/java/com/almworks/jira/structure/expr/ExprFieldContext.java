package com.almworks.jira.structure.expr;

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
}
