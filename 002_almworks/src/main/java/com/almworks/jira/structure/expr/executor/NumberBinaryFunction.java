package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprValueType;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.math.BigDecimal;
import java.util.function.BiFunction;

/**
 * A function of two numbers; undefined if either is missing.
 */
class NumberBinaryFunction extends BinarySameTypedFunction<BigDecimal> {
  NumberBinaryFunction(BiFunction<BigDecimal, BigDecimal, ExprValue> function) {
    // Both arguments are read as numbers before the function runs.
    super(ExprValueType.NUMBER, function);
  }
}
