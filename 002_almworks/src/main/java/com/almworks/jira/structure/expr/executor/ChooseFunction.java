package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

/**
 * choose(index, value1, value2, ...): the value at the index, counted from 1; undefined outside.
 */
class ChooseFunction implements ExprFunction {
  @Override
  public ExprValue apply(@NotNull ExprFunctionArguments args) {
    args.requireMinimum(2);
    BigDecimal index = args.getNumber(0);
    // A missing index gives undefined rather than an error.
    if (index == null) return SpecialExprValue.UNDEFINED;
    int i = ExprExecutorUtil.requireInt(index);
    // Argument 0 is the index itself, so index i maps straight to argument i. For example,
    // choose(2, a, b) gives b, and choose(3, a, b) gives undefined.
    return i >= 1 && i < args.size() ? args.get(i) : SpecialExprValue.UNDEFINED;
  }
}
