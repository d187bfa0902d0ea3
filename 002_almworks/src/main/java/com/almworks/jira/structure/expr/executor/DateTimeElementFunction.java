package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import java.time.LocalDateTime;
import java.util.function.ToIntFunction;

import org.jetbrains.annotations.NotNull;

/**
 * A part of a moment (year, month, hour...) in the user's time zone.
 */
class DateTimeElementFunction extends LocalDateTimeFunction {
  private final ToIntFunction<LocalDateTime> myElement;

  DateTimeElementFunction(ToIntFunction<LocalDateTime> element) {
    myElement = element;
  }

  @Override
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    arguments.require(1);
    // A parameter that gives no date and time gives undefined.
    LocalDateTime dateTime = getParameterAsLocalDateTime(arguments, 0);
    // The cast to long selects the long overload of ExprValue.of. For example, the month of a
    // March moment gives 3.
    return dateTime == null ? SpecialExprValue.UNDEFINED : ExprValue.of((long) myElement.applyAsInt(dateTime));
  }
}
