package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.math.BigDecimal;
import java.util.function.BinaryOperator;

import org.jetbrains.annotations.NotNull;

/**
 * An operation whose order matters (subtraction): the first number, then each next one applied to the result.
 * With one argument it is applied to the default: minus(x) is 0 - x. Values that are not numbers count as the
 * default.
 */
class AntiCommutativeNumberFunction implements ExprFunction {
  private final BigDecimal myDefault;
  private final BinaryOperator<BigDecimal> myOperation;

  AntiCommutativeNumberFunction(@NotNull BigDecimal defaultValue, BinaryOperator<BigDecimal> operation) {
    myDefault = defaultValue;
    myOperation = operation;
  }

  @Override
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    // At least one argument is needed; with none there is nothing to subtract from.
    arguments.requireMinimum(1);
    if (arguments.size() == 1) {
      // One argument is applied to the default: minus(5) is 0 - 5 = -5.
      return ExprValue.of(myOperation.apply(myDefault, arguments.getNumberWithDefault(0, myDefault)));
    }
    BigDecimal r = arguments.getNumberWithDefault(0, myDefault);
    for (int i = 1; i < arguments.size(); i++) {
      // Left to right: minus(10, 3, 2) is (10 - 3) - 2 = 5, and a non-number counts as the
      // default, so minus(10, "a") is 10.
      r = myOperation.apply(r, arguments.getNumberWithDefault(i, myDefault));
    }
    return ExprValue.of(r);
  }
}
