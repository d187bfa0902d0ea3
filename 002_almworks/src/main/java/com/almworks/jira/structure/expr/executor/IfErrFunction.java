package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;

import org.jetbrains.annotations.NotNull;

/**
 * Returns the first argument, or the second one if the first is an error.
 */
public class IfErrFunction implements ExprFunction {
  @Override
  @NotNull
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    arguments.require(2);
    // Errors surface lazily when the argument is evaluated, so the get call itself must sit inside
    // the try.
    try {
      return arguments.get(0);
    }
    catch (ErrorValueException e) {
      return arguments.get(1);
    }
  }
}
