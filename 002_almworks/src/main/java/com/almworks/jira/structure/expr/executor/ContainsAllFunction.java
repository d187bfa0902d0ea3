package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprChainableFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * contains_all(array, values): whether every one of the values equals some element.
 */
class ContainsAllFunction implements ExprChainableFunction {
  @Override
  public ExprValue reduce(Stream<ExprValue> values, ExprFunctionArguments arguments) {
    arguments.require(1);
    List<ExprValue> wanted = arguments.getArray(0);
    ExprEqualityComparer comparer = new ExprEqualityComparer((ExprFunctionSupport) arguments);
    // The elements are collected first because they are scanned once for each wanted value, and a
    // stream can be consumed only once.
    List<ExprValue> elements = values.collect(Collectors.toList());
    // An empty list of values gives true.
    return ExprValue.of(wanted.stream().allMatch(w -> elements.stream().anyMatch(e -> comparer.compareTwo(e, w))));
  }
}
