/*
 * Returns true when the argument can be read as a number and false otherwise. An error in the
 * argument also gives false instead of propagating.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprDebugAwareFunction;
import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class IsNumberFunction implements ExprFunction, ExprDebugAwareFunction {
  @Override
  @Nullable
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    return apply0((ExprFunctionSupport) arguments);
  }

  private ExprValue apply0(@NotNull ExprFunctionSupport arguments) {
    arguments.require(1);
    try {
      // getNumberValueInternal gives null for a value it cannot treat as a number, which becomes
      // false.
      BigDecimal value = arguments.getNumberValueInternal(arguments.get(0));
      return ExprValue.of(value != null);
    } catch (ErrorValueException eve) {
      // an error value is not a number
      return ExprValue.of(false);
    }
  }

  @Override
  public ExprNumberValueFormat getDebugValueFormat() {
    return ExprNumberValueFormat.BOOLEAN;
  }
}
