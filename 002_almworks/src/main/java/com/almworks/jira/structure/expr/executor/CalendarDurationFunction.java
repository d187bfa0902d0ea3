package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

/**
 * calendar_duration(days, hours, minutes, seconds): a duration of calendar time in milliseconds; parts left out
 * count as zero.
 */
class CalendarDurationFunction implements ExprFunction {
  /**
   * Milliseconds in a day, an hour, a minute and a second; an argument's position picks its unit,
   * so at most four arguments are accepted.
   */
  private static final long[] UNIT_MILLIS = {86_400_000L, 3_600_000L, 60_000L, 1000L};

  @Override
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    arguments.require(1, UNIT_MILLIS.length);
    BigDecimal total = BigDecimal.ZERO;
    for (int i = 0; i < arguments.size(); i++) {
      // Fractions are kept exactly. For example, calendar_duration(1, 2) gives 1 × 86,400,000 + 2
      // × 3,600,000 = 93,600,000.
      total = total.add(arguments.getNumberWithDefault(i, BigDecimal.ZERO).multiply(BigDecimal.valueOf(UNIT_MILLIS[i])));
    }
    return ExprValue.of(total);
  }
}
