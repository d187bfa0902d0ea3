/*
 * Returns part of the first argument's string form between a start index and an optional end
 * index. It yields undefined when the string or the start is missing. Both bounds are clamped, so
 * substring is never called with indexes out of range.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.almworks.jira.structure.expr.executor.ExprExecutorUtil.requireInt;

public class SubstringFunction implements ExprFunction {

  @Override
  public @Nullable ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    arguments.require(2, 3);
    String value = arguments.getStringRepresentation(0);
    if (value == null) {
      return SpecialExprValue.UNDEFINED;
    }
    BigDecimal startIndex = arguments.getNumber(1);
    if (startIndex == null) {
      return SpecialExprValue.UNDEFINED;
    }
    // start index past the end yields an empty string
    int from = Math.min(value.length(), Math.max(0, requireInt(startIndex)));
    // The end defaults to Integer.MAX_VALUE and is clamped to the length but never below the
    // start: "hello" with 1 and 3 gives "el", and with 3 and 1 gives "".
    int to = Math.max(from, Math.min(value.length(), arguments.getIntWithDefault(2, Integer.MAX_VALUE)));
    return ExprValue.of(value.substring(from, to));
  }
}
