package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import java.time.LocalDateTime;
import java.util.function.UnaryOperator;

import org.jetbrains.annotations.NotNull;

/**
 * Moves a moment (to the start of its day, month...) in the user's time zone.
 */
class DateTimeConversionFunction extends LocalDateTimeFunction {
  private final UnaryOperator<LocalDateTime> myConversion;

  DateTimeConversionFunction(UnaryOperator<LocalDateTime> conversion) {
    myConversion = conversion;
  }

  @Override
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    arguments.require(1);
    LocalDateTime dateTime = getParameterAsLocalDateTime(arguments, 0);
    // A parameter that gives no date and time is undefined. The converted local time is turned
    // back into a moment in the user's zone.
    return dateTime == null ? SpecialExprValue.UNDEFINED
      : ExprExecutorUtil.dateTimeValue(myConversion.apply(dateTime), getUserTimeZone(arguments));
  }
}
