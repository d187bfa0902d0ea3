package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

/**
 * number(value, default): the value as a number; a value that is not one gives the default if there is one, else
 * an error (undefined for an empty value).
 */
class NumberConversionFunction implements ExprFunction {
  @Override
  public ExprValue apply(@NotNull ExprFunctionArguments args) {
    args.require(1, 2);
    ExprValue value = args.get(0);
    BigDecimal number = ((ExprFunctionSupport) args).getNumberValueInternal(value);
    if (number != null) return ExprValue.of(number);
    // The default is returned as given and is not converted to a number.
    if (args.size() > 1) return args.get(1);
    // A falsy value gives undefined. Anything else that is not a number is a type error.
    return value.isFalsy() ? SpecialExprValue.UNDEFINED : SpecialExprValue.VALUE_TYPE_ERROR;
  }
}
