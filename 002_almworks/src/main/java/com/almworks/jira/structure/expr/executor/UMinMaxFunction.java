package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprChainableFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.stream.Stream;

/**
 * umax, umin (array): the greatest or least element of any kind (numbers, texts, items), in the order of sorting.
 */
class UMinMaxFunction implements ExprChainableFunction {
  private final boolean myMax;

  private UMinMaxFunction(boolean max) {
    myMax = max;
  }

  static UMinMaxFunction max() {
    return new UMinMaxFunction(true);
  }

  static UMinMaxFunction min() {
    return new UMinMaxFunction(false);
  }

  @Override
  public ExprValue reduce(Stream<ExprValue> values, ExprFunctionArguments arguments) {
    arguments.require(0);
    ExprFunctionSupport support = (ExprFunctionSupport) arguments;
    Stream<ExprValue> defined = values.filter(e -> !e.isUndefined());
    return myMax ? ExprExecutorUtil.maxBy(defined, support::getOrderInternal)
      : ExprExecutorUtil.minBy(defined, support::getOrderInternal);
  }
}
