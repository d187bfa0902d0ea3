package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;

import org.jetbrains.annotations.NotNull;

/**
 * Joins the texts of all arguments; undefined ones add nothing.
 */
class ConcatFunction implements ExprFunction {
  @Override
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < arguments.size(); i++) {
      // An argument without text adds "", so concat(undefined, "a") gives "a".
      sb.append(arguments.getStringRepresentationWithDefault(i, ""));
    }
    return ExprValue.of(sb.toString());
  }
}
