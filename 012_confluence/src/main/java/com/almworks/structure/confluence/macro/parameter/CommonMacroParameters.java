/*
 * Builds reusable MacroParameter definitions for sizes, dates and pixel-or-auto values, and holds
 * the validation and correction rules behind them. Each factory passes a validation predicate and,
 * where needed, a correction function into MacroParameter, which calls them later on non-null
 * values. Size values must be at most six characters: digits, an optional decimal fraction, and an
 * optional px or % unit, or the word auto in any case.
 */
package com.almworks.structure.confluence.macro.parameter;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class CommonMacroParameters {
  /**
   * The lookahead caps the whole input at 1 to 6 characters before the number is matched, so
   * "12.5px" (6) passes and "123.45px" (8) fails; group 2 captures the unit or is null.
   */
  private static final Pattern SIZE_PATTERN = Pattern.compile("(?=.{1,6}$)[0-9]+(\\.[0-9]+)?(px|%)?");
  private static final Pattern PIXEL_SIZE_PATTERN = Pattern.compile("[0-9]{1,6}");

  /**
   * No trimming and no unit is allowed here: "640" passes, while "640px" and " 640" fail.
   */
  public static boolean validatePixelSize(String value) {
    return PIXEL_SIZE_PATTERN.matcher(value).matches();
  }

  /** Width / height / number of units or percents, no more than 6 characters */
  public static MacroParameter macroSize(String name, String defaultValue) {
    // The default doubles as the replacement for "auto" and for unmatched input during correction.
    return new MacroParameter(name, false, defaultValue, CommonMacroParameters::validateSize,
        v -> correctSize(v, defaultValue));
  }

  public static MacroParameter date(String name, String requiredFormat) {
    // No default value and identity correction; a pattern string that DateTimeFormatter rejects
    // makes validation throw IllegalArgumentException rather than return false.
    return new MacroParameter(name, false, v -> validateDate(v, requiredFormat));
  }

  /** A parameter that accept a number of pixels (up to 6 digits), or word *auto*. Autoformatted from word *auto* to
   * `autoValue` */
  public static MacroParameter pixelsOrAuto(String name, String autoValue) {
    return new MacroParameter(name, false, autoValue,
        v -> "auto".equalsIgnoreCase(v) || validatePixelSize(v),
        v -> "auto".equalsIgnoreCase(v) ? autoValue : v);
  }

  /**
   * Trimmed input such as "120" becomes "120px", "50%" is kept as is, and "auto" or non-matching
   * text like "wide" falls back to autoValue.
   */
  private static String correctSize(String input, String autoValue) {
    input = input.trim();
    if ("auto".equalsIgnoreCase(input)) return autoValue;
    Matcher matcher = SIZE_PATTERN.matcher(input);
    if (matcher.matches()) {
      //generate px if no unit after number
      return StringUtils.isBlank(matcher.group(2)) ? input + "px" : input;
    }
    return autoValue;
  }

  private static boolean validateSize(String input) {
    input = input.trim();
    if ("auto".equalsIgnoreCase(input)) return true;
    return SIZE_PATTERN.matcher(input).matches();
  }

  /**
   * The value is never null here because MacroParameter.isValid handles null before calling the
   * predicate; the pattern must describe a full date for LocalDate.parse to succeed.
   */
  private static boolean validateDate(String value, String dateFormat) {
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateFormat);
    try {
      LocalDate.parse(value, formatter);
    } catch (DateTimeParseException e) {
      return false;
    }
    return true;
  }
}
