package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprChainableFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.List;
import java.util.stream.Stream;

/**
 * contains_any(array, values): whether an element equals one of the values.
 */
class ContainsAnyFunction implements ExprChainableFunction {
  @Override
  public ExprValue reduce(Stream<ExprValue> values, ExprFunctionArguments arguments) {
    arguments.require(1);
    List<ExprValue> wanted = arguments.getArray(0);
    ExprEqualityComparer comparer = new ExprEqualityComparer((ExprFunctionSupport) arguments);
    // This stops at the first match. An empty array or an empty list of values gives false.
    return ExprValue.of(values.anyMatch(e -> wanted.stream().anyMatch(w -> comparer.compareTwo(e, w))));
  }
}
