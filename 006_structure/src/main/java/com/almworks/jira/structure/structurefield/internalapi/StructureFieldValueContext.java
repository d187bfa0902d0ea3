package com.almworks.jira.structure.structurefield.internalapi;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.structure.commons.util.AttributeUtil;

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
    // The zone is fixed when the context is made.
    return () -> timeZone;
  }

  @NotNull
  static StructureFieldValueContext forExprFieldContext(@NotNull ExprFieldContext context) {
    // The receiver is bound now, but getTimeZone is called on each use, so changes in the context
    // show through.
    return context::getTimeZone;
  }

  /** The time zone of the user the values are loaded for; the server's when the spec turns the date shift off. */
  @NotNull
  static StructureFieldValueContext forAttributeContext(@NotNull AttributeContext context, @NotNull AttributeSpec<?> spec) {
    // The zone is chosen once, here. When the spec turns the date shift off, the JVM default zone
    // is used.
    TimeZone timeZone = AttributeUtil.isDateShifted(spec) ? context.getTimeZone() : TimeZone.getDefault();
    return () -> timeZone;
  }
}
