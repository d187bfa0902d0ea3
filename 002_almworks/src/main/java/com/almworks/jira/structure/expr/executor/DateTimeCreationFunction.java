package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import java.math.BigDecimal;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * make_date(year, month, day), make_datetime(year, month, day, hour, minute, second): the moment in the user's time
 * zone. Numbers that make no date are an invalid value.
 */
class DateTimeCreationFunction extends LocalDateTimeFunction {
  private final int myCount;
  private final Function<int[], LocalDateTime> myFactory;

  DateTimeCreationFunction(int count, Function<int[], LocalDateTime> factory) {
    myCount = count;
    myFactory = factory;
  }

  @Override
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    arguments.require(myCount);
    int[] values = new int[myCount];
    for (int i = 0; i < myCount; i++) {
      BigDecimal number = arguments.getNumber(i);
      // Any missing number makes the whole result undefined, and the factory is never called.
      if (number == null) return SpecialExprValue.UNDEFINED;
      values[i] = ExprExecutorUtil.requireInt(number);
    }
    LocalDateTime dateTime;
    // The java.time factories throw DateTimeException for numbers out of range, such as month 13
    // or February 30. That becomes an invalid value, not a failure.
    try {
      dateTime = myFactory.apply(values);
    } catch (DateTimeException e) {
      return SpecialExprValue.INVALID_VALUE_ERROR;
    }
    return ExprExecutorUtil.dateTimeValue(dateTime, getUserTimeZone(arguments));
  }
}
