package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.ExprNuance;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;

/**
 * parse_datetime(text, format, locale, timezone) and format_datetime(moment, format, locale, timezone), with date
 * patterns as SimpleDateFormat reads them. The locale and time zone are optional (the user's); a bad pattern or
 * locale is an invalid value.
 */
abstract class AdvancedDateTimeFunction extends LocalDateTimeFunction {
  @Override
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    // Two to four arguments: the value and the pattern, then optional locale and time zone.
    arguments.require(2, 4);
    String pattern = arguments.getString(1);
    Locale locale = ExprExecutorUtil.getLocaleParameter(arguments, 2, false);
    TimeZone timeZone = ExprExecutorUtil.getTimeZoneParameter(arguments, 3, false);
    // Checked before building the format; a missing value is handled later and gives undefined,
    // not an error.
    if (pattern == null || locale == null) return SpecialExprValue.INVALID_VALUE_ERROR;
    SimpleDateFormat format;
    try {
      // A new format for each call: SimpleDateFormat is not thread-safe, so it is never shared
      // between evaluations.
      format = new SimpleDateFormat(pattern, locale);
    } catch (IllegalArgumentException e) {
      return SpecialExprValue.INVALID_VALUE_ERROR;
    }
    format.setTimeZone(timeZone);
    return apply(arguments, format);
  }

  protected abstract ExprValue apply(ExprFunctionArguments arguments, SimpleDateFormat format);

  @Override
  public void collectNuance(@NotNull ExprNuanceCollector nuance) {
    super.collectNuance(nuance);
    // Output depends on the locale as well as what the parent reports, so the formula's nuance
    // includes USER_LOCALE.
    nuance.dependsOn(ExprNuance.Dependency.USER_LOCALE);
  }

  static class Parse extends AdvancedDateTimeFunction {
    @Override
    protected ExprValue apply(ExprFunctionArguments arguments, SimpleDateFormat format) {
      // Non-text values are read through their string form.
      String text = arguments.getStringRepresentation(0);
      if (text == null) return SpecialExprValue.UNDEFINED;
      try {
        // Gives epoch milliseconds; parse(String) reads from the start and ignores trailing text,
        // failing only when no prefix matches.
        return ExprValue.of(format.parse(text).getTime());
      } catch (ParseException e) {
        return SpecialExprValue.INVALID_VALUE_ERROR;
      }
    }
  }

  static class Format extends AdvancedDateTimeFunction {
    @Override
    protected ExprValue apply(ExprFunctionArguments arguments, SimpleDateFormat format) {
      BigDecimal moment = arguments.getNumber(0);
      if (moment == null) return SpecialExprValue.UNDEFINED;
      // The number is read as epoch milliseconds and formatted in the format's zone and locale.
      return ExprValue.of(format.format(new Date(ExprExecutorUtil.requireLong(moment))));
    }
  }
}
