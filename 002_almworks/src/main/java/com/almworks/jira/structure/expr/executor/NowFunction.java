package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.ExprNuance;
import com.almworks.jira.structure.expr.value.ExprValue;

import org.jetbrains.annotations.NotNull;

/**
 * The current moment, in milliseconds since the epoch.
 */
class NowFunction implements ExprFunction, com.almworks.jira.structure.expr.ExprDebugAwareFunction {
  @Override
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    arguments.require(0);
    // This is wall-clock time, with no time zone involved.
    return ExprValue.of(System.currentTimeMillis());
  }

  @Override
  public void collectNuance(@NotNull ExprNuanceCollector nuance) {
    // Records that the result depends on the current time.
    nuance.dependsOn(ExprNuance.Dependency.CURRENT_TIME);
  }

  @Override
  public ExprNumberValueFormat getDebugValueFormat() {
    return ExprNumberValueFormat.DATETIME;
  }
}
