package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.NumberExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;

import org.jetbrains.annotations.NotNull;

/**
 * date(text) and datetime(text): a date ("2021-03-15") or a date and time ("2021-03-15 10:30", "2021-03-15T10:30:00")
 * in the user's time zone, as milliseconds since the epoch. date() drops the time. A number is taken as a moment
 * already; text that is no date is an invalid value.
 */
class ParseDateTimeFunction extends LocalDateTimeFunction {
  /**
   * Both the space and the 'T' are optional, as are seconds and milliseconds. So "2021-03-15
   * 10:30" and "2021-03-15T10:30:00" both parse, but an hour and minute are required.
   */
  private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd[ ]['T']HH:mm[:ss][.SSS]");

  private final boolean myWithTime;

  ParseDateTimeFunction(boolean withTime) {
    myWithTime = withTime;
  }

  @Override
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    arguments.require(1);
    ExprValue value = arguments.get(0);
    ZoneId zone = getUserTimeZone(arguments);
    LocalDateTime dateTime;
    // A number is taken as milliseconds since the epoch and read in the user's zone, so date()
    // drops the time of that zone.
    if (value instanceof NumberExprValue) {
      BigDecimal number = arguments.getNumber(0);
      if (number == null) return SpecialExprValue.UNDEFINED;
      dateTime = ExprExecutorUtil.getLocalDateTime(number, zone);
    } else {
      String text = arguments.getStringRepresentation(0);
      // Blank text gives undefined, not an invalid value.
      if (text == null || text.trim().isEmpty()) return SpecialExprValue.UNDEFINED;
      dateTime = parse(text.trim());
      if (dateTime == null) return SpecialExprValue.INVALID_VALUE_ERROR;
    }
    // Truncation happens in local time, so date() gives midnight in the user's zone.
    if (!myWithTime) dateTime = dateTime.truncatedTo(ChronoUnit.DAYS);
    return ExprExecutorUtil.dateTimeValue(dateTime, zone);
  }

  static LocalDateTime parse(String text) {
    try {
      return LocalDateTime.parse(text, DATE_TIME);
    } catch (DateTimeParseException e) {
      try {
        // Date-only text such as "2021-03-15" fails the pattern above because it has no time, so
        // it is read here as midnight.
        return LocalDate.parse(text).atTime(LocalTime.MIDNIGHT);
      } catch (DateTimeParseException e2) {
        // Null tells the caller to report an invalid value.
        return null;
      }
    }
  }
}
