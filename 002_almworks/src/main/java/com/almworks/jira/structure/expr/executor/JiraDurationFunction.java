/*
 * Converts millisecond durations into Jira working days or weeks. Each value is divided first by
 * milliseconds per hour, then by a factor taken from the time tracking configuration. Non-numeric
 * values become undefined, and no extra arguments are accepted.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;

import java.math.BigDecimal;

abstract class JiraDurationFunction extends MonadicFunction<BigDecimal> {
  private static final BigDecimal MILLIS_IN_HOUR = new BigDecimal(3_600_000);

  @Override
  public BigDecimal extractTrailingParameters(ExprFunctionArguments arguments) {
    arguments.require(0);
    BigDecimal factor = getDividingFactor(getTimeTrackingConfiguration(arguments));
    // A missing configuration value, for either hours or days, makes the whole call fail with
    // INTERNAL_ERROR.
    if (factor == null) {
      throw new ErrorValueException(SpecialExprValue.INTERNAL_ERROR);
    }
    return factor;
  }

  @Override
  public ExprValue applyToSingleValue(ExprValue exprValue, BigDecimal parameter, ExprFunctionSupport functionSupport) {
    BigDecimal value = functionSupport.getNumberValueInternal(exprValue);
    if (value == null) {
      return SpecialExprValue.UNDEFINED;
    }
    // With 8 hours per day, 28,800,000 ms becomes 8 hours and then 1 day.
    return ExprValue.of(value.divide(MILLIS_IN_HOUR, ExprExecutorUtil.MATH_CONTEXT).divide(parameter, ExprExecutorUtil.MATH_CONTEXT));
  }

  private TimeTrackingConfiguration getTimeTrackingConfiguration(ExprFunctionArguments arguments) {
    return ((ExprFunctionSupport) arguments).services().getTimeTrackingConfiguration();
  }

  protected abstract BigDecimal getDividingFactor(TimeTrackingConfiguration config);

  public static class Days extends JiraDurationFunction {
    @Override
    protected BigDecimal getDividingFactor(TimeTrackingConfiguration config) {
      return config.getHoursPerDay();
    }
  }

  public static class Weeks extends JiraDurationFunction {
    @Override
    protected BigDecimal getDividingFactor(TimeTrackingConfiguration config) {
      BigDecimal hours = config.getHoursPerDay();
      BigDecimal days = config.getDaysPerWeek();
      // For example, 8 hours per day times 5 days per week gives 40, so 144,000,000 ms (40 hours)
      // becomes 1 week.
      return hours != null && days != null ? hours.multiply(days, ExprExecutorUtil.MATH_CONTEXT) : null;
    }
  }
}
