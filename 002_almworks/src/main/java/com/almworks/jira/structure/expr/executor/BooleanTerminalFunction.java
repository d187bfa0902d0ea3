package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprChainableFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * any, all, none (array, lambda): whether the lambda is true for any, every or no element.
 */
class BooleanTerminalFunction implements ExprChainableFunction {
  private final BiPredicate<Stream<ExprValue>, Predicate<ExprValue>> myMatch;

  BooleanTerminalFunction(BiPredicate<Stream<ExprValue>, Predicate<ExprValue>> match) {
    myMatch = match;
  }

  @Override
  public ExprValue reduce(Stream<ExprValue> values, ExprFunctionArguments arguments) {
    arguments.require(1);
    // In the chain the lambda is argument 0; in the written call any(array, lambda) it is position
    // 1, which is where isConsumingImplicitLambda asks for it.
    arguments.requireLambda(0);
    // An element matches when the lambda's result is truthy, not only when it is a boolean true.
    return ExprValue.of(myMatch.test(values, e -> arguments.executeLambda(0, e).isTruthy()));
  }

  @Override
  public boolean isConsumingImplicitLambda(int parameterIndex) {
    return parameterIndex == 1;
  }
}
