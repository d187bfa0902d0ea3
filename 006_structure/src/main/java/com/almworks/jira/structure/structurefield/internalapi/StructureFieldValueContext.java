package com.almworks.jira.structure.structurefield.internalapi;

import com.almworks.jira.structure.expr.ExprFieldContext;

import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;

/**
 * What a field type needs to turn a value into an extended value: the time zone that dates are placed in.
 */
public interface StructureFieldValueContext {
  @NotNull
  TimeZone getTimeZone();

  @NotNull
  static StructureFieldValueContext withTimezone(@NotNull TimeZone timeZone) {
    return () -> timeZone;
  }

  @NotNull
  static StructureFieldValueContext forExprFieldContext(@NotNull ExprFieldContext context) {
    return context::getTimeZone;
  }
}
