package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * duration(text) and jira_duration(text): "1w 2d 3h 30m 10s" in milliseconds. duration counts calendar time (a day
 * of 24 hours, a week of 7 days); jira_duration counts work time as time tracking is set up (hours per day, days
 * per week). Text that is no duration is an invalid value.
 */
class ParseDurationFunction implements ExprFunction {
  /**
   * One number with its unit, with an optional fraction and surrounding spaces. For example,
   * "1.5h" or " 30 m".
   */
  private static final Pattern PART = Pattern.compile("\\s*(\\d+(?:\\.\\d+)?)\\s*([wdhms])\\s*");
  private static final BigDecimal SECOND = BigDecimal.valueOf(1000);
  private static final BigDecimal MINUTE = BigDecimal.valueOf(60_000);
  private static final BigDecimal HOUR = BigDecimal.valueOf(3_600_000);

  private final boolean myWorkTime;

  ParseDurationFunction(boolean workTime) {
    myWorkTime = workTime;
  }

  @Override
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    arguments.require(1);
    String text = arguments.getStringRepresentation(0);
    if (text == null || text.trim().isEmpty()) return SpecialExprValue.UNDEFINED;
    // Calendar defaults are a 24-hour day and a 7-day week.
    BigDecimal day = BigDecimal.valueOf(24);
    BigDecimal week = BigDecimal.valueOf(7);
    if (myWorkTime) {
      TimeTrackingConfiguration config = ((ExprFunctionSupport) arguments).services().getTimeTrackingConfiguration();
      // Work time cannot be counted without both the hours per day and the days per week.
      if (config == null || config.getHoursPerDay() == null || config.getDaysPerWeek() == null) {
        return SpecialExprValue.INTERNAL_ERROR;
      }
      day = config.getHoursPerDay();
      week = config.getDaysPerWeek();
    }
    BigDecimal dayMillis = HOUR.multiply(day);
    // Lowercasing lets "2H" parse. Locale.ROOT keeps the result independent of the server's
    // locale.
    Matcher m = PART.matcher(text.toLowerCase(Locale.ROOT));
    BigDecimal total = BigDecimal.ZERO;
    int end = 0;
    // Each part must start exactly where the last one ended. A gap of text that does not parse
    // stops the loop early.
    while (m.find() && m.start() == end) {
      BigDecimal amount = new BigDecimal(m.group(1));
      switch (m.group(2)) {
      case "w": total = total.add(amount.multiply(dayMillis).multiply(week)); break;
      case "d": total = total.add(amount.multiply(dayMillis)); break;
      case "h": total = total.add(amount.multiply(HOUR)); break;
      case "m": total = total.add(amount.multiply(MINUTE)); break;
      // Only "s" can reach this branch, because the pattern allows no other unit.
      default: total = total.add(amount.multiply(SECOND));
      }
      end = m.end();
    }
    // Any text left over, or no part at all, makes the whole value invalid.
    if (end != text.length() || end == 0) return SpecialExprValue.INVALID_VALUE_ERROR;
    // The total is rounded to whole milliseconds. For example, "1w 1d" is 8 × 86,400,000 =
    // 691,200,000 in calendar time. In work time with 8-hour days and 5-day weeks it is 6 ×
    // 28,800,000 = 172,800,000.
    return ExprValue.of(total.setScale(0, java.math.RoundingMode.HALF_UP));
  }
}
