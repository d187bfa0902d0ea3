/*
 * One-argument expression function that converts its argument to the configured ExprValueType and
 * applies the given function to it. A conversion that yields null returns UNDEFINED, so the
 * function only ever receives non-null values.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.ExprValueType;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

class UnaryTypedFunction<T> implements ExprFunction {
  private final ExprValueType<T> myValueType;
  private final Function<T, ExprValue> myFunction;

  public UnaryTypedFunction(ExprValueType<T> valueType, Function<T, ExprValue> function) {
    myValueType = valueType;
    myFunction = function;
  }

  @Override
  @NotNull
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    // The argument count is checked before the argument is read.
    arguments.require(1);
    T value = arguments.getTyped(0, myValueType);
    if (value == null) {
      return SpecialExprValue.UNDEFINED;
    }
    return myFunction.apply(value);
  }
}
