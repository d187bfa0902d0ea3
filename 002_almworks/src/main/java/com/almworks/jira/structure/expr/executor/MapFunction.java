package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.ExprIntermediateFunction;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.stream.Stream;

/**
 * map(array, lambda): the lambda's value for each element.
 */
class MapFunction implements ExprIntermediateFunction {
  @Override
  public Stream<ExprValue> apply(Stream<ExprValue> stream, ExprFunctionArguments args) {
    args.require(1);
    args.requireLambda(0);
    // The lambda runs for an element only when the outer consumer pulls that element from the
    // stream.
    return stream.map(e -> args.executeLambda(0, e));
  }

  @Override
  public boolean isConsumingImplicitLambda(int parameterIndex) {
    // Only the second parameter, which follows the array, can take an implicit lambda.
    return parameterIndex == 1;
  }
}
