package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.ExprIntermediateFunction;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.function.BiFunction;
import java.util.stream.Stream;

/**
 * An array function without parameters that maps the elements to other elements (flatten, unique, sort...).
 */
class UnaryStreamFunction implements ExprIntermediateFunction {
  private final BiFunction<Stream<ExprValue>, ExprFunctionSupport, Stream<ExprValue>> myFunction;

  UnaryStreamFunction(BiFunction<Stream<ExprValue>, ExprFunctionSupport, Stream<ExprValue>> function) {
    myFunction = function;
  }

  @Override
  public Stream<ExprValue> apply(Stream<ExprValue> values, ExprFunctionArguments arguments) {
    arguments.require(0);
    return myFunction.apply(values, (ExprFunctionSupport) arguments);
  }
}
