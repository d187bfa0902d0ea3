package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.expr.value.ArrayExprValue;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A chainable function that gives an array: it maps the input stream to another.
 */
public interface ExprIntermediateFunction extends ExprChainableFunction {
  Stream<ExprValue> apply(Stream<ExprValue> values, ExprFunctionArguments arguments);

  /**
   * Used when this function ends a chain: the mapped stream is collected at once into a list and
   * wrapped as one array value.
   */
  @Override
  default ExprValue reduce(Stream<ExprValue> values, ExprFunctionArguments arguments) {
    return ArrayExprValue.wrap(apply(values, arguments).collect(Collectors.toList()));
  }
}
