package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.ExprIntermediateFunction;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.function.BiFunction;
import java.util.stream.Stream;

/**
 * An array function with one parameter that maps the elements to other elements (without...).
 */
class BinaryStreamFunction implements ExprIntermediateFunction {
  private final BiFunction<Stream<ExprValue>, ExprFunctionSupport, Stream<ExprValue>> myFunction;

  BinaryStreamFunction(BiFunction<Stream<ExprValue>, ExprFunctionSupport, Stream<ExprValue>> function) {
    myFunction = function;
  }

  @Override
  public Stream<ExprValue> apply(Stream<ExprValue> values, ExprFunctionArguments arguments) {
    // Exactly one argument beyond the stream; the chained array is not counted among the
    // arguments.
    arguments.require(1);
    // The arguments must implement ExprFunctionSupport, or the cast throws ClassCastException.
    return myFunction.apply(values, (ExprFunctionSupport) arguments);
  }
}
