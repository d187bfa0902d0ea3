/*
 * Runs the lambda given as the second argument on the first argument, unless that value is
 * undefined, in which case the undefined value is returned as is and the lambda never runs.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;

import org.jetbrains.annotations.NotNull;

/**
 * Applies the lambda to the value unless the value is undefined.
 */
public class IfDefinedFunction implements ExprFunction {
  @Override
  @NotNull
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    arguments.require(2);
    ExprValue arg = arguments.get(0);
    if (arg.isUndefined()) {
      return arg;
    }
    return arguments.executeLambda(1, arg);
  }
}
