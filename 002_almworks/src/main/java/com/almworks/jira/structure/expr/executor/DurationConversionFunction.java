/*
 * One-argument number function that treats its input as milliseconds and converts it to the given
 * TimeUnit; for example, HOURS turns 7200000 into 2. longValue drops any fraction, and
 * TimeUnit.convert truncates toward zero.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprValueType;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

public class DurationConversionFunction extends UnaryTypedFunction<BigDecimal> {
  public DurationConversionFunction(TimeUnit unit) {
    super(ExprValueType.NUMBER, v -> ExprValue.of(unit.convert(v.longValue(), TimeUnit.MILLISECONDS)));
  }
}
