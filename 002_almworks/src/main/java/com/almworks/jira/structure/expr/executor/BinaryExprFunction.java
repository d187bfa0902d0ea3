package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;

import org.jetbrains.annotations.NotNull;

/**
 * A function of exactly two values.
 */
public abstract class BinaryExprFunction implements ExprFunction {
  protected abstract ExprValue apply(ExprFunctionSupport args, ExprValue a, ExprValue b);

  @Override
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    arguments.require(2);
    // The arguments passed in must implement ExprFunctionSupport, or the cast throws
    // ClassCastException.
    return apply((ExprFunctionSupport) arguments, arguments.get(0), arguments.get(1));
  }
}
