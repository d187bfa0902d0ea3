package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import org.jetbrains.annotations.NotNull;

/**
 * mid(text, start, count): count characters from the start, which counts from 1.
 */
class MidFunction implements ExprFunction {
  @Override
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    arguments.require(3);
    String value = arguments.getStringRepresentation(0);
    // An argument with no text gives undefined before any range is read.
    if (value == null) {
      return SpecialExprValue.UNDEFINED;
    }
    // The range is read from argument 1 onward. A null range gives undefined, so substring is
    // never called with it.
    int[] range = ExprExecutorUtil.getStringRangeFromExcelKindParameters(arguments, value, 1);
    return range == null ? SpecialExprValue.UNDEFINED : ExprValue.of(value.substring(range[0], range[1]));
  }
}
