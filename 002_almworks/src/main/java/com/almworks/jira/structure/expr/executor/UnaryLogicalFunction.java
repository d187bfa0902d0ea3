package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.ExprDebugAwareFunction;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/**
 * A test of one value, true or false; an error in the value is the result.
 */
class UnaryLogicalFunction implements ExprFunction, ExprDebugAwareFunction {
  private final Predicate<ExprValue> myPredicate;

  UnaryLogicalFunction(Predicate<ExprValue> predicate) {
    myPredicate = predicate;
  }

  @Override
  @NotNull
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    arguments.require(1);
    return ExprValue.of(myPredicate.test(arguments.get(0)));
  }

  @Override
  public ExprNumberValueFormat getDebugValueFormat() {
    return ExprNumberValueFormat.BOOLEAN;
  }
}
