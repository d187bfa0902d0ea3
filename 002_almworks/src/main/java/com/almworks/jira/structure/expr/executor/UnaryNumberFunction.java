package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import java.math.BigDecimal;
import java.util.function.Function;

/**
 * A function of one number; on an array, of each element. A value that is not a number gives undefined.
 */
class UnaryNumberFunction extends SingleParameterMonadicFunction {
  private final Function<BigDecimal, ExprValue> myFunction;

  UnaryNumberFunction(Function<BigDecimal, ExprValue> function) {
    myFunction = function;
  }

  @Override
  public ExprValue applyToSingleValue(ExprValue value, Void parameter, ExprFunctionSupport functionSupport) {
    BigDecimal number = functionSupport.getNumberValueInternal(value);
    return number == null ? SpecialExprValue.UNDEFINED : myFunction.apply(number);
  }
}
