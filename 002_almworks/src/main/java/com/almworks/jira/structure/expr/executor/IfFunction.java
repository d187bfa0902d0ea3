/*
 * Returns the result ExprExecutorUtil.pickPeer chooses, starting at argument 0 and testing
 * argument i for truthiness. At least two arguments are required.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;

import org.jetbrains.annotations.NotNull;

class IfFunction implements ExprFunction {

  @Override
  @NotNull
  public ExprValue apply(@NotNull ExprFunctionArguments args) {
    args.requireMinimum(2);
    return ExprExecutorUtil.pickPeer(args, 0, i -> args.get(i).isTruthy());
  }
}
