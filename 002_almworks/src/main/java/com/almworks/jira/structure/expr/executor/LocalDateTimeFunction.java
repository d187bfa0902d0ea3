/*
 * Base for date and time functions that read numeric epoch-millisecond arguments and view them as
 * local date-times in the user's time zone. Through collectNuance, every subclass declares that
 * its result depends on the user time zone.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.ExprNuance;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.jetbrains.annotations.NotNull;

abstract class LocalDateTimeFunction implements ExprFunction {
  protected static ZoneId getUserTimeZone(@NotNull ExprFunctionArguments arguments) {
    return arguments.getUserTimeZone().toZoneId();
  }

  protected static LocalDateTime getLocalDateTime(@NotNull BigDecimal numberValue, @NotNull ZoneId zone) {
    // longValueExact throws ArithmeticException for a number with a nonzero fraction, such as 1.5,
    // or one outside long range.
    return Instant.ofEpochMilli(numberValue.longValueExact()).atZone(zone).toLocalDateTime();
  }

  @Override
  public void collectNuance(@NotNull ExprNuanceCollector nuance) {
    nuance.dependsOn(ExprNuance.Dependency.USER_TIMEZONE);
  }

  protected LocalDateTime getParameterAsLocalDateTime(@NotNull ExprFunctionArguments arguments, int index) {
    BigDecimal numberValue = arguments.getNumber(index);
    // A missing or unconvertible number gives a null date-time instead of an exception.
    return numberValue == null ? null : getLocalDateTime(numberValue, getUserTimeZone(arguments));
  }
}
