package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import java.util.function.Function;

/**
 * A function of one text; on an array, of each element. An undefined value stays undefined.
 */
class UnaryTextFunction extends SingleParameterMonadicFunction {
  private final Function<String, ExprValue> myFunction;

  UnaryTextFunction(Function<String, ExprValue> function) {
    myFunction = function;
  }

  @Override
  public ExprValue applyToSingleValue(ExprValue value, Void parameter, ExprFunctionSupport functionSupport) {
    String text = functionSupport.getStringRepresentationInternal(value);
    return text == null ? SpecialExprValue.UNDEFINED : myFunction.apply(text);
  }
}
