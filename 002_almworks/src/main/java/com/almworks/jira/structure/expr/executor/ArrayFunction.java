package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ArrayExprValue;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * array(a, b, ...): the arguments as an array.
 */
class ArrayFunction implements ExprFunction {
  @Override
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    // Arguments in the order given; array() with none gives an array of no elements.
    return ArrayExprValue.wrap(arguments.stream().collect(Collectors.toList()));
  }
}
