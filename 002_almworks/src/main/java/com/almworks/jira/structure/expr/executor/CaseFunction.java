package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;

import org.jetbrains.annotations.NotNull;

/**
 * case(value, pattern1, result1, pattern2, result2, ..., default): the result of the first pattern that the value's
 * text matches (patterns as in match()); the default, if given, when none does.
 */
class CaseFunction implements ExprFunction {
  @Override
  public ExprValue apply(@NotNull ExprFunctionArguments args) {
    // At least the value, one pattern and that pattern's result.
    args.requireMinimum(3);
    String value = args.getStringRepresentation(0);
    // Patterns and results alternate from index 1 on. The value is turned into text once and then
    // matched against each pattern.
    return ExprExecutorUtil.pickPeer(args, 1, i -> ExprExecutorUtil.match(args.getStringRepresentation(i), value));
  }
}
