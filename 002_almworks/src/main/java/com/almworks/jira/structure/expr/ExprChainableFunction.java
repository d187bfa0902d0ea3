package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * A function over an array that may stand in a chain (array.f(...)); the chained input comes as a
 * stream, the other arguments after it.
 */
public interface ExprChainableFunction extends ExprFunction {
  ExprValue reduce(Stream<ExprValue> values, ExprFunctionArguments arguments);

  /**
   * Called as f(array, ...): the first argument is the input.
   */
  @Override
  default ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    // With no arguments the call ends with an error value before argument 0 is read.
    arguments.requireMinimum(1);
    // f(a, b, c) reduces the elements of a, with b and c as arguments 0 and 1.
    return reduce(arguments.getArray(0).stream(), arguments.shift(1));
  }
}
