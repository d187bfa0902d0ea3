package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.expr.executor.ExprNumberValueFormat;

/**
 * A function that tells the debugger how to show the numbers it returns.
 */
public interface ExprDebugAwareFunction {
  ExprNumberValueFormat getDebugValueFormat();
}
