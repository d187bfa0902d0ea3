package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprChainableFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * join(array, separator): the texts of the elements, separated by ", " unless another separator is given;
 * undefined elements are left out.
 */
class JoinFunction implements ExprChainableFunction {
  @Override
  public ExprValue reduce(Stream<ExprValue> values, ExprFunctionArguments arguments) {
    // Only the separator is an argument here, because the array comes in as the stream.
    arguments.require(0, 1);
    String separator = arguments.getStringRepresentationWithDefault(0, ", ");
    ExprFunctionSupport support = (ExprFunctionSupport) arguments;
    // Elements without text are dropped, not joined as empty. For example, [1, undefined, 2] gives
    // "1, 2".
    return ExprValue.of(values.map(support::getStringRepresentationInternal).filter(Objects::nonNull)
      .collect(Collectors.joining(separator)));
  }
}
