package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import java.math.BigDecimal;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * date_set(moment, value, unit), date_add(moment, amount, unit), date_subtract(moment, amount, unit), in the user's
 * time zone. Units: year, month, week, day, hour, minute, second (singular or plural). An unknown unit, or a value
 * the moment can't take, is an invalid value.
 */
abstract class UpdateDateTimeFunction extends LocalDateTimeFunction {
  @Override
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    arguments.require(3);
    LocalDateTime dateTime = getParameterAsLocalDateTime(arguments, 0);
    BigDecimal amount = arguments.getNumber(1);
    String unit = arguments.getString(2);
    if (dateTime == null || amount == null || unit == null) return SpecialExprValue.UNDEFINED;
    ChronoUnit chronoUnit = unit(unit);
    if (chronoUnit == null) return SpecialExprValue.INVALID_VALUE_ERROR;
    LocalDateTime result;
    try {
      result = update(dateTime, ExprExecutorUtil.requireLong(amount), chronoUnit);
    } catch (DateTimeException | ArithmeticException e) {
      return SpecialExprValue.INVALID_VALUE_ERROR;
    }
    return ExprExecutorUtil.dateTimeValue(result, getUserTimeZone(arguments));
  }

  protected abstract LocalDateTime update(LocalDateTime dateTime, long amount, ChronoUnit unit);

  private static ChronoUnit unit(String unit) {
    String u = unit.trim().toLowerCase(Locale.ROOT);
    if (u.endsWith("s")) u = u.substring(0, u.length() - 1);
    switch (u) {
    case "year": return ChronoUnit.YEARS;
    case "month": return ChronoUnit.MONTHS;
    case "week": return ChronoUnit.WEEKS;
    case "day": return ChronoUnit.DAYS;
    case "hour": return ChronoUnit.HOURS;
    case "minute": return ChronoUnit.MINUTES;
    case "second": return ChronoUnit.SECONDS;
    default: return null;
    }
  }

  static class Add extends UpdateDateTimeFunction {
    @Override
    protected LocalDateTime update(LocalDateTime dateTime, long amount, ChronoUnit unit) {
      return dateTime.plus(amount, unit);
    }
  }

  static class Subtract extends UpdateDateTimeFunction {
    @Override
    protected LocalDateTime update(LocalDateTime dateTime, long amount, ChronoUnit unit) {
      return dateTime.minus(amount, unit);
    }
  }

  static class Set extends UpdateDateTimeFunction {
    @Override
    protected LocalDateTime update(LocalDateTime dateTime, long value, ChronoUnit unit) {
      switch (unit) {
      case YEARS: return dateTime.with(ChronoField.YEAR, value);
      case MONTHS: return dateTime.with(ChronoField.MONTH_OF_YEAR, value);
      case WEEKS: return dateTime.with(ChronoField.ALIGNED_WEEK_OF_YEAR, value);
      case DAYS: return dateTime.with(ChronoField.DAY_OF_MONTH, value);
      case HOURS: return dateTime.with(ChronoField.HOUR_OF_DAY, value);
      case MINUTES: return dateTime.with(ChronoField.MINUTE_OF_HOUR, value);
      default: return dateTime.with(ChronoField.SECOND_OF_MINUTE, value);
      }
    }
  }
}
