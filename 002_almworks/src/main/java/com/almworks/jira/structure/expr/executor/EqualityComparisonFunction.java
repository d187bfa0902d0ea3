/*
 * Implements both the equality and the inequality operator, chosen by the constructor flag. The
 * comparer's result is kept when myEquals is true and inverted when it is false. Results are the
 * numeric TRUE and FALSE values, which the debug format presents as booleans.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprDebugAwareFunction;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.NumberExprValue;

class EqualityComparisonFunction extends BinaryExprFunction implements ExprDebugAwareFunction {
  private final boolean myEquals;

  public EqualityComparisonFunction(boolean equals) {
    myEquals = equals;
  }

  private ExprValue bool(boolean comparisonResult) {
    // Example: with myEquals false and equal operands, true != false, so FALSE is returned.
    return myEquals == comparisonResult ? NumberExprValue.TRUE : NumberExprValue.FALSE;
  }

  @Override
  protected ExprValue apply(ExprFunctionSupport args, ExprValue a, ExprValue b) {
    return bool(new ExprEqualityComparer(args).compareTwo(a, b));
  }

  @Override
  public ExprNumberValueFormat getDebugValueFormat() {
    return ExprNumberValueFormat.BOOLEAN;
  }
}
