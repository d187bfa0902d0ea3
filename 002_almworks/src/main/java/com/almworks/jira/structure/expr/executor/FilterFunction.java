/*
 * Stream step that keeps the elements for which the lambda in argument 0 returns a truthy value,
 * after checking the argument count and that the argument is a lambda.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.ExprIntermediateFunction;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.stream.Stream;

public class FilterFunction implements ExprIntermediateFunction {

  @Override
  public Stream<ExprValue> apply(Stream<ExprValue> stream, ExprFunctionArguments args) {
    args.require(1);
    args.requireLambda(0);
    // The lambda runs lazily, once per element, as the stream is consumed; a failing lambda
    // surfaces as an exception at that point.
    return stream.filter(e -> args.executeLambda(0, e).isTruthy());
  }

  @Override
  public boolean isConsumingImplicitLambda(int parameterIndex) {
    return parameterIndex == 1;
  }
}
