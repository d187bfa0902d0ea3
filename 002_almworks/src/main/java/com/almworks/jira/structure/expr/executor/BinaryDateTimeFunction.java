package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import java.time.LocalDateTime;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;

/**
 * A function of two moments in the user's time zone (days between...); undefined if either is missing.
 */
class BinaryDateTimeFunction extends LocalDateTimeFunction {
  private final BiFunction<LocalDateTime, LocalDateTime, ExprValue> myFunction;

  BinaryDateTimeFunction(BiFunction<LocalDateTime, LocalDateTime, ExprValue> function) {
    myFunction = function;
  }

  @Override
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    // Exactly two arguments.
    arguments.require(2);
    LocalDateTime first = getParameterAsLocalDateTime(arguments, 0);
    LocalDateTime second = getParameterAsLocalDateTime(arguments, 1);
    // Both values are converted before the check, so myFunction never receives null.
    return first == null || second == null ? SpecialExprValue.UNDEFINED : myFunction.apply(first, second);
  }
}
