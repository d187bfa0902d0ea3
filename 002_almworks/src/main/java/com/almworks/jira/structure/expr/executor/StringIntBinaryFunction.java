/*
 * Adapts a (string, int) to string function into an expression function. When a default int is
 * configured the second argument becomes optional. A null first value or a null number yields
 * undefined instead of calling the function.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import java.math.BigDecimal;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StringIntBinaryFunction implements ExprFunction {

  private final BiFunction<String, Integer, String> myFunction;
  /**
   * Null means the second argument is mandatory; otherwise it is used in place of an omitted
   * second argument.
   */
  private final Integer myDefaultIntValue;

  public StringIntBinaryFunction(BiFunction<String, Integer, String> function, Integer defaultIntValue) {
    myFunction = function;
    myDefaultIntValue = defaultIntValue;
  }

  @Override
  public @Nullable ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    // Without a default exactly two arguments are required; with one, either one or two are
    // accepted.
    arguments.require(myDefaultIntValue == null ? 2 : 1, 2);
    String value = arguments.getStringRepresentation(0);
    if (value == null) {
      return SpecialExprValue.UNDEFINED;
    }
    BigDecimal number = myDefaultIntValue == null ?
      arguments.getNumber(1) :
      arguments.getNumberWithDefault(1, BigDecimal.valueOf(myDefaultIntValue));
    if (number == null) {
      return SpecialExprValue.UNDEFINED;
    }
    // The number is narrowed through requireInt before the call, and the string result is wrapped
    // as an expression value.
    return ExprValue.of(myFunction.apply(value, ExprExecutorUtil.requireInt(number)));
  }
}
