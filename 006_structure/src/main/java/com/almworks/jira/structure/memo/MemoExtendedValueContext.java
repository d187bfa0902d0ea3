/*
 * Supplies the time zone that value conversions need, through one method; the two factories adapt
 * an attribute-loading context or an expression field context with a method reference.
 */
package com.almworks.jira.structure.memo;

import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.almworks.jira.structure.expr.ExprFieldContext;

import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;

public interface MemoExtendedValueContext {
  @NotNull
  TimeZone getTimeZone();

  static MemoExtendedValueContext forAttributeContext(AttributeContext context) {
    return context::getTimeZone;
  }

  static MemoExtendedValueContext forExprFieldContext(ExprFieldContext context) {
    return context::getTimeZone;
  }
}
