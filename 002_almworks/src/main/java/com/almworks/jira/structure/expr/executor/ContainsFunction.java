package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprChainableFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.stream.Stream;

/**
 * contains(array, value): whether an element equals the value.
 */
class ContainsFunction implements ExprChainableFunction {
  @Override
  public ExprValue reduce(Stream<ExprValue> values, ExprFunctionArguments arguments) {
    arguments.require(1);
    ExprValue value = arguments.get(0);
    ExprEqualityComparer comparer = new ExprEqualityComparer((ExprFunctionSupport) arguments);
    // This uses the same equality comparer as contains_any and contains_all. It stops at the first
    // equal element, and an empty array gives false.
    return ExprValue.of(values.anyMatch(e -> comparer.compareTwo(e, value)));
  }
}
