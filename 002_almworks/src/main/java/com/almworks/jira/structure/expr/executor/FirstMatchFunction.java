/*
 * Returns the first argument that passes the predicate given at construction. If none passes, it
 * returns the last argument, and with no arguments it returns UNDEFINED. For example, a truthiness
 * test over (0, "", 5) yields 5, and over (0, "") yields "".
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

class FirstMatchFunction implements ExprFunction {
  private final Predicate<ExprValue> myPredicate;

  FirstMatchFunction(Predicate<ExprValue> predicate) {
    myPredicate = predicate;
  }

  @NotNull
  @Override
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    ExprValue result = SpecialExprValue.UNDEFINED;
    // Arguments are evaluated one at a time and the loop stops at the match, so later arguments
    // are never evaluated.
    for (ExprValue v : arguments) {
      result = v;
      if (myPredicate.test(v))
        break;
    }
    return result;
  }
}
