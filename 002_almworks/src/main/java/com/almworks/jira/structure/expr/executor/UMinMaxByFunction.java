package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprChainableFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.stream.Stream;

/**
 * umax_by, umin_by (array, lambda): the element for which the lambda gives the greatest or least value.
 */
class UMinMaxByFunction implements ExprChainableFunction {
  private final boolean myMax;

  private UMinMaxByFunction(boolean max) {
    myMax = max;
  }

  static UMinMaxByFunction max() {
    return new UMinMaxByFunction(true);
  }

  static UMinMaxByFunction min() {
    return new UMinMaxByFunction(false);
  }

  @Override
  public ExprValue reduce(Stream<ExprValue> values, ExprFunctionArguments arguments) {
    arguments.require(1);
    arguments.requireLambda(0);
    ExprFunctionSupport support = (ExprFunctionSupport) arguments;
    Stream<ExprValue> defined = values.filter(e -> !e.isUndefined());
    return myMax ? ExprExecutorUtil.maxBy(defined, e -> support.getOrderInternal(arguments.executeLambda(0, e)))
      : ExprExecutorUtil.minBy(defined, e -> support.getOrderInternal(arguments.executeLambda(0, e)));
  }

  @Override
  public boolean isConsumingImplicitLambda(int parameterIndex) {
    return parameterIndex == 1;
  }
}
