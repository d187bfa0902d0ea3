package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.math.BigDecimal;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;

/**
 * log(value) or log(value, base); the function is given null for a missing number.
 */
class LogFunction implements ExprFunction {
  private final BiFunction<BigDecimal, BigDecimal, ExprValue> myFunction;

  LogFunction(BiFunction<BigDecimal, BigDecimal, ExprValue> function) {
    myFunction = function;
  }

  @Override
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    arguments.require(1, 2);
    // The function receives null as the base when there is none, and null for either argument that
    // is not a number. It must accept both cases.
    return myFunction.apply(arguments.getNumber(0), arguments.size() > 1 ? arguments.getNumber(1) : null);
  }
}
