/*
 * Static helpers for the expression executor: they canonicalize names, parse user-typed numbers
 * whose separators depend on locale, match strings against literal, wildcard or regex patterns,
 * and turn arguments into dates, locales, time zones, substring ranges and integers. Number
 * parsing runs from convertStringToNumber into normalizeNumericString, which packs per-symbol
 * counts from countPossibleSeparatorSymbols into one hex code and switches on it to rewrite the
 * text into plain BigDecimal syntax. match asks getMatchStrategy for a StringMatchStrategy and
 * delegates to it. Bad arguments mostly raise ErrorValueException carrying a SpecialExprValue
 * error, while the number parser returns null instead.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.util.TotalOrder;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.almworks.jira.structure.util.JiraConfigurationCache;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormatSymbols;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExprExecutorUtil {
  /**
   * DECIMAL64 keeps 16 significant digits with HALF_EVEN rounding, so longer parsed numbers are
   * rounded rather than kept exact.
   */
  public static final MathContext MATH_CONTEXT = MathContext.DECIMAL64;


  @NotNull
  public static String canonicalName(@Nullable String name) {
    if (name == null) {
      return "";
    }
    // Locale.US keeps lowercasing independent of the server's default locale, where rules such as
    // the Turkish dotted and dotless i would otherwise change the result.
    return name.trim().toLowerCase(Locale.US);
  }

  @NotNull
  public static String normalizeName(String name) {
    // Every whitespace, punctuation and control character is removed before canonicalizing, so
    // "Due Date", "due-date" and " DUE_DATE " all become "duedate".
    return canonicalName(name.replaceAll("[\\s\\p{Punct}\\p{Cntrl}]", ""));
  }

  /**
   * Returns null both when separator analysis rejects the text and when the rewritten text is
   * still not a number, for example "12abc".
   */
  @Nullable
  public static BigDecimal convertStringToNumber(@Nullable String v) {
    String input = normalizeNumericString(v);
    if (input == null) {
      return null;
    }
    try {
      return new BigDecimal(input, MATH_CONTEXT);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  @Nullable
  private static String normalizeNumericString(String s) {
    if (s == null) {
      return null;
    }

    s = s.trim();
    int counters = countPossibleSeparatorSymbols(s);

    // Each hex digit is 0, 1 or 2, and 1 and 2 each set exactly one bit, so the bit count equals
    // the number of distinct separator kinds present; "1.234,5'6" sets three and is rejected.
    if (Integer.bitCount(counters) > 2) {
      // more than two types of separators
      return null;
    }

    // The mask keeps only the "occurs at least twice" bit of each digit, so "1,234,567.890.1"
    // (0x2200) is rejected because both commas and dots repeat.
    if (Integer.bitCount(counters & 0x2222) > 1) {
      // more than one type of separator occurs repeatedly
      return null;
    }

    // counters hex digits: 0xDCSA - dots, commas, spaces, apostrophes (each capped at 2)
    String result;
    // Every combination that passes the two checks above has its own case here. Example: "1 234,5"
    // has one space and one comma, giving 0x0110, which is parsed with ',' as decimal and ' ' as
    // grouping into "1234.5".
    switch (counters) {
      case 0x0000:
        result = s;
        break;

      case 0x0001:
      case 0x0002:
        // separators are apostrophes, like in Swiss
        // (no support for additional separators)
        // ignore all apostrophes
        result = s.replace("'", "");
        break;

      case 0x0010:
      case 0x0020:
        // separators are thousands spaces, like in Russian
        // (no support for additional separators)
        // two consecutive spaces are invalid
        if (s.contains("  ")) {
          result = null;
        } else {
          result = s.replace(" ", "");
        }
        break;

      case 0x0011:
      case 0x0012:
      case 0x0021:
        // ambiguous separators
        result = null;
        break;

      case 0x0100:
        // single comma - decided by the default locale
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(JiraConfigurationCache.getJiraDefaultLocale());
        // With a locale whose grouping separator is a comma, "1,234" becomes "1234"; otherwise
        // "1,5" becomes "1.5".
        if (symbols.getGroupingSeparator() == ',') {
          result = s.replace(",", "");
        } else {
          result = s.replace(',', '.');
        }
        break;

      case 0x0101:
      case 0x0102:
      case 0x0110:
      case 0x0120:
      case 0x1001:
      case 0x1002:
      case 0x1010:
      case 0x1020:
        // unambiguous separators (we treat apostrophes as if it were thousands separators)
        char decimalSeparator = ((counters & 0x1000) > 0) ? '.' : ',';
        char thousandsSeparator = ((counters & 0x0003) > 0) ? '\'' : ' ';
        result = normalizeNumericString(s, decimalSeparator, thousandsSeparator);
        break;

      case 0x0200:
        // several commas - thousands separators
        result = s.replace(",", "");
        break;

      case 0x0201:
      case 0x0210:
      case 0x2001:
      case 0x2010:
        // ambiguous separators
        result = null;
        break;

      case 0x1000:
        // single decimal point
        result = s;
        break;

      // "1,234.5" has the comma first, so only the comma is dropped, giving "1234.5"; "1.234,5"
      // has the dot first, so the dot is dropped and the comma becomes '.', giving "1234.5".
      case 0x1100:
        // one point and one comma - the one that comes first is the thousands separator
        int dotPos = s.indexOf('.');
        int commaPos = s.indexOf(',');
        if (commaPos < dotPos) {
          result = new StringBuilder().append(s, 0, commaPos).append(s, commaPos + 1, s.length()).toString();
        } else {
          result = new StringBuilder().append(s, 0, dotPos).append(s, dotPos + 1, commaPos).append('.')
            .append(s, commaPos + 1, s.length()).toString();
        }
        break;

      case 0x1200:
      case 0x2100:
        // the repeated symbol is the thousands separator, the single one is the decimal separator
        if ((counters & 0x1000) > 0) {
          decimalSeparator = '.';
          thousandsSeparator = ',';
        } else {
          decimalSeparator = ',';
          thousandsSeparator = '.';
        }
        result = normalizeNumericString(s, decimalSeparator, thousandsSeparator);
        break;

      case 0x2000:
        // several points - thousands separators
        if (! isValidGrouping(s, '.', 3)) {
          return null;
        }
        result = s.replace(".", "");
        break;

      // Reached by none of the combinations that pass the checks above, since each of those is
      // listed; with assertions disabled the text goes on unchanged to the BigDecimal constructor.
      default:
        // unhandled combination
        assert false : s + " " + String.format("0x%04x", counters);
        result = s;
    }

    return result;
  }

  /**
   * Checks each separator's distance from the end of the string, which must be a multiple of group
   * size plus one. For "1.234.567" (length 9) the dots at 1 and 5 give 8 and 4, both multiples of
   * 4.
   */
  private static boolean isValidGrouping(String value, char groupSeparator, int expectedGroupSize) {
    int len = value.length();
    int separatorIndex = -1;
    while (separatorIndex < len) {
      // Searching from the previous position plus one visits every occurrence once; the loop ends
      // when indexOf returns -1.
      separatorIndex = value.indexOf(groupSeparator, separatorIndex + 1);
      if (separatorIndex < 0) {
        break;
      }
      int indexFromTheEnd = len - separatorIndex;
      assert indexFromTheEnd >= 1 && indexFromTheEnd <= len;
      if (indexFromTheEnd == 1) {
        return false; // ends with separator
      }
      if (indexFromTheEnd % (expectedGroupSize + 1) != 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Rejects text with no decimal mark after the last grouping mark, otherwise removes grouping
   * marks and makes '.' the decimal mark. "1,5 000" with ',' and ' ' has no comma after the last
   * space and yields null; "1 000,5" yields "1000.5".
   */
  @Nullable
  private static String normalizeNumericString(String s, char decimalSep, char groupSep) {
    // for decimal and grouping separators to be valid, there must be at least one decimal point after last grouping sep
    if (s.indexOf(decimalSep, s.lastIndexOf(groupSep) + 1) < 0) {
      return null;
    }

    s = s.replace(String.valueOf(groupSep), "");
    if (decimalSep == ',') {
      // BigDecimal accepts only '.' as the decimal point, so a comma decimal mark is rewritten.
      s = s.replace(',', '.');
    }
    return s;
  }

  /**
   * Counts occurrences of possible separator symbols (dot, comma, space, apostrophe), each capped at 2,
   * and packs the counts into hex digits of the result: 0xDCSA.
   * Decision making is done in {@link ExprExecutorUtil#normalizeNumericString(String)}.
   */
  private static int countPossibleSeparatorSymbols(String s) {
    int dotCounter = 0;
    int commaCounter = 0;
    int spaceCounter = 0;
    int aposCounter = 0;

    final int slen = s.length();
    for (int i = 0; i < slen; i++) {
      char c = s.charAt(i);
      switch (c) {
        case '.':
          if (dotCounter < 2) {
            dotCounter++;
          }
          break;
        case ',':
          if (commaCounter < 2) {
            commaCounter++;
          }
          break;
        case '\'':
          if (aposCounter < 2) {
            aposCounter++;
          }
          break;
        case ' ':
          if (spaceCounter < 2) {
            spaceCounter++;
          }
          break;
      }
    }

    // Each count is at most 2 and fits in four bits, so addition equals bitwise OR. Example:
    // "1.234.567,5" caps dots at 2 and has one comma, giving 0x2100.
    return (dotCounter << 12) + (commaCounter << 8) + (spaceCounter << 4) + aposCounter;
  }

  public static boolean match(@Nullable String inputPattern, @Nullable String value) {
    inputPattern = StructureUtil.nn(inputPattern).trim();
    StringMatchStrategy strategy = getMatchStrategy(inputPattern);
    if (strategy == null) {
      // An empty or blank pattern matches only a null, empty or blank value.
      return StructureUtil.nn(value).trim().isEmpty();  // pattern is empty
    }

    // A null value never matches a non-empty pattern.
    if (value == null) {
      return false;
    }
    return strategy.match(value);
  }

  /**
   * Returns matching strategy according to specified `searchPattern`.
   *
   * Search pattern has different search semantics, depending on syntax (all case-insensitive):
   * 1) /regex/ - Regular expression enclosed in slashes. Match is successful if `value` contains the regex.
   * 2) pattern with `*` - wildcard pattern, `*` matches any sequence of characters; whole trimmed value must match.
   * 3) pattern - literal equality with the trimmed value.
   *
   * @param searchPattern pattern to search for
   * @return search strategy, or null if the pattern is empty
   */
  @Nullable
  public static StringMatchStrategy getMatchStrategy(@Nullable String searchPattern) {
    if (StringUtils.isEmpty(searchPattern)) {
      return null;
    }
    String regex;
    int flags = Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE;
    boolean userProvidedRegex = false;
    // The length check makes a lone "/" a literal pattern rather than an empty regex.
    if (searchPattern.length()>1 && searchPattern.startsWith("/") && searchPattern.endsWith("/")) {
      regex = searchPattern.substring(1, searchPattern.length()-1);
      userProvidedRegex = true;
    } else if (searchPattern.contains("*")) {
      regex = regexFromWildcardPattern(searchPattern);
    } else {
      regex = searchPattern;
      // LITERAL makes regex metacharacters match as plain text, so "a.b" matches only "a.b".
      flags |= Pattern.LITERAL;
    }
    try {
      return new StringMatchStrategy(Pattern.compile(regex, flags), userProvidedRegex);
    } catch (IllegalArgumentException e) {
      // PatternSyntaxException is a subclass of IllegalArgumentException, so a malformed user
      // regex becomes MALFORMED_REGEX_ERROR.
      throw new ErrorValueException(SpecialExprValue.MALFORMED_REGEX_ERROR);
    }
  }

  @NotNull
  static String regexFromWildcardPattern(String wildcardPattern) {
    int plen = wildcardPattern.length();
    int from = 0;
    StringBuilder regex = new StringBuilder();
    while (from < plen) {
      int to = wildcardPattern.indexOf('*', from);
      if (to < 0) {
        to = plen;
      }
      if (to > from) {
        // don't insert empty Pattern.quote("")
        regex.append(Pattern.quote(wildcardPattern.substring(from, to)));
      }
      if (to < plen) {
        regex.append(".*");
      }
      // Skipping past the star makes a trailing star end the loop with from equal to plen.
      from = to + 1;
    }
    return regex.toString();
  }

  /**
   * Arguments from startIndex form (condition, value) pairs, and test receives the condition's
   * index. With args (c1, v1, c2, v2, d) and start 0, indexes 0 and 2 are tested; if neither
   * passes, i ends at 4 and the trailing default d is returned. Without a trailing default the
   * result is UNDEFINED.
   */
  static ExprValue pickPeer(ExprFunctionArguments args, int startIndex, IntPredicate test) {
    int argCount = args.size();
    int i;
    for (i = startIndex; i + 1 < argCount; i += 2) {
      if (test.test(i)) {
        return args.get(i + 1);
      }
    }
    if (i < argCount) {
      assert i + 1 == argCount;
      return args.get(i);
    }
    return SpecialExprValue.UNDEFINED;
  }

  static ExprValue dateTimeValue(LocalDateTime dateTime, ZoneId zone) {
    try {
      // toEpochMilli throws ArithmeticException when the instant does not fit in a long of
      // milliseconds, which becomes INVALID_VALUE_ERROR.
      return ExprValue.of(ZonedDateTime.of(dateTime, zone).toInstant().toEpochMilli());
    } catch (ArithmeticException e) {
      throw new ErrorValueException(SpecialExprValue.INVALID_VALUE_ERROR);
    }
  }

  static ExprValue dateTimeValue(LocalDateTime dateTime, ExprFunctionSupport efs) {
    try {
      // The same conversion as above, using the user's time zone from the function support.
      ZoneId zone = efs.getUserTimeZone().toZoneId();
      return ExprValue.of(ZonedDateTime.of(dateTime, zone).toInstant().toEpochMilli());
    } catch (ArithmeticException e) {
      throw new ErrorValueException(SpecialExprValue.INVALID_VALUE_ERROR);
    }
  }

  @Nullable
  static Locale getLocaleParameter(
          ExprFunctionArguments arguments, int index, boolean useSystemAsDefault)
  {
    String localeString = arguments.getStringWithDefault(index, "");
    try {
      // An empty or missing argument falls back to the system or user locale; text that
      // LocaleUtils cannot parse, such as "en-US-x", yields null.
      Locale locale = !StringUtils.isEmpty(localeString) ? LocaleUtils.toLocale(localeString)
              : useSystemAsDefault ? arguments.getSystemLocale() : arguments.getUserLocale();
      return locale;
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  @NotNull
  static TimeZone getTimeZoneParameter(
          ExprFunctionArguments arguments, int index, boolean useSystemAsDefault)
  {
    String timezoneString = arguments.getStringWithDefault(index, "");
    // TimeZone.getTimeZone returns GMT for an unknown ID, so an unrecognized zone name yields GMT
    // and no error.
    return !StringUtils.isEmpty(timezoneString) ? TimeZone.getTimeZone(timezoneString)
            : useSystemAsDefault ? arguments.getSystemTimeZone() : arguments.getUserTimeZone();
  }

  @Nullable
  static int[] getStringRangeFromExcelKindParameters(@NotNull ExprFunctionArguments args, String string,
                                                     int index) {
    try {
      BigDecimal startNumber = args.getNumber(index);
      if (startNumber == null) {
        return null;
      }
      BigDecimal countNumber = args.getNumber(index + 1);
      if (countNumber == null) {
        return null;
      }
      // Converts Excel-style 1-based start and count into a clamped half-open range. For "hello",
      // start 2 and count 10 give start 1 and count min(4, 10) = 4, so [1, 5]; a start of 0 or
      // less clamps to 0.
      int start = Math.min(string.length(), Math.max(0, startNumber.intValueExact() - 1));
      int count = Math.min(string.length() - start, Math.max(0, countNumber.intValueExact()));
      return new int[]{ start, start + count };
    } catch (ArithmeticException e) {
      // intValueExact throws for fractions or values outside int, which become
      // INVALID_VALUE_ERROR.
      throw new ErrorValueException(SpecialExprValue.INVALID_VALUE_ERROR);
    }
  }

  public static ZoneId getUserTimeZone(@NotNull ExprFunctionArguments arguments) {
    return arguments.getUserTimeZone().toZoneId();
  }

  @NotNull
  public static LocalDateTime getLocalDateTime(@NotNull BigDecimal numberValue, @NotNull ZoneId zone) {
    try {
      // longValueExact rejects fractional or too-large numbers, and DateTimeException covers
      // instants outside the supported range.
      return Instant.ofEpochMilli(numberValue.longValueExact()).atZone(zone).toLocalDateTime();
    } catch (ArithmeticException | DateTimeException e) {
      throw new ErrorValueException(SpecialExprValue.INVALID_VALUE_ERROR);
    }
  }

  public static LocalDateTime getLocalDateTime(@NotNull BigDecimal numberValue, ExprFunctionSupport efs) {
    ZoneId zone = efs.getUserTimeZone().toZoneId();
    return ExprExecutorUtil.getLocalDateTime(numberValue, zone);
  }

  static Stream<BigDecimal> asNumberStream(
          Stream<ExprValue> stream, ExprFunctionSupport efs, @Nullable BigDecimal defaultArgValue)
  {
    // The stream is lazy, so VALUE_TYPE_ERROR is thrown only when the result is consumed.
    return stream
            .map(arg -> {
              BigDecimal value = efs.getNumberValueInternal(arg);
              if (value == null) {
                // Falsy non-numbers are replaced by defaultArgValue, and when that is null the
                // filter below drops them; any other non-number is a type error.
                if (! arg.isFalsy()) {
                  throw new ErrorValueException(SpecialExprValue.VALUE_TYPE_ERROR);
                }
                return defaultArgValue;
              }
              return value;
            })
            .filter(Objects::nonNull);
  }

  static ExprValue maxBy(Stream<ExprValue> stream, Function<ExprValue, Comparable<?>> orderBy) {
    // The candidate b replaces the accumulator on ties, so the last of several equal maxima wins.
    return reduceByComparing(stream, orderBy, r -> r >= 0);
  }

  static ExprValue minBy(Stream<ExprValue> stream, Function<ExprValue, Comparable<?>> orderBy) {
    // The accumulator is kept on ties, so the first of several equal minima wins.
    return reduceByComparing(stream, orderBy, r -> r < 0);
  }

  private static ExprValue reduceByComparing(
          Stream<ExprValue> stream, Function<ExprValue, Comparable<?>> orderBy, IntPredicate predicate)
  {
    // Wraps each sort key together with its value, so the reduction compares keys but returns the
    // original value, or UNDEFINED for an empty stream.
    TotalOrder<ExprValue> totalOrder = TotalOrder.withCollator(ExprEqualityComparer.getCollator());
    return stream.map(e -> totalOrder.wrap(orderBy.apply(e), e)).reduce((a, b) ->
            predicate.test(TotalOrder.COMPARATOR.compare(b, a)) ? b : a)
            .map(TotalOrder.PayloadWrapper::getPayload)
            .orElse(SpecialExprValue.UNDEFINED);
  }

  /**
   * Null, fractional and out-of-range numbers all become VALUE_TYPE_ERROR.
   */
  static int requireInt(@Nullable BigDecimal arg) {
    try {
      if (arg == null) {
        throw new ErrorValueException(SpecialExprValue.VALUE_TYPE_ERROR);
      }
      return arg.intValueExact();
    } catch (ArithmeticException e) {
      throw new ErrorValueException(SpecialExprValue.VALUE_TYPE_ERROR);
    }
  }

  /**
   * Same as requireInt, but for the long range.
   */
  static long requireLong(@Nullable BigDecimal arg) {
    try {
      if (arg == null) {
        throw new ErrorValueException(SpecialExprValue.VALUE_TYPE_ERROR);
      }
      return arg.longValueExact();
    } catch (ArithmeticException e) {
      throw new ErrorValueException(SpecialExprValue.VALUE_TYPE_ERROR);
    }
  }


  /**
   * Matching is exact and case-sensitive; names not listed are returned unchanged. Note that
   * "versions" maps to fixVersions while "affectedversions" maps to versions.
   */
  public static String convertExprFieldNameToFieldId(String field) {
    switch (field) {
      case "affectedversions":
        return "versions";
      case "fixversions":
        return "fixVersions";
      case "versions":
        return "fixVersions";
      case "attachments":
        return "attachment";
      case "originalestimate":
        return "timeoriginalestimate";
      case "remainingestimate":
        return "timeestimate";
    }
    return field;
  }

  /**
   * Groups consecutive runs only, comparing with Objects.equals, so null keys are allowed. Keys A,
   * A, B, A give three calls: A with two items, B with one, A with one. The lists passed are
   * subList views backed by values.
   */
  public static <K, V> void splitByProperty(@NotNull List<V> values, @NotNull Function<V, K> propertyGetter,
                                            @NotNull BiConsumer<K, List<V>> consumer) {
    if (values.isEmpty()) {
      return;
    }
    K prevProperty = propertyGetter.apply(values.get(0));
    int startIndex = 0;
    for (int i = 1; i < values.size(); ++i) {
      K property = propertyGetter.apply(values.get(i));
      if (!Objects.equals(prevProperty, property)) {
        List<V> samePropertyList = values.subList(startIndex, i);
        consumer.accept(prevProperty, samePropertyList);
        startIndex = i;
      }
      prevProperty = property;
    }
    List<V> samePropertyList = values.subList(startIndex, values.size());
    consumer.accept(prevProperty, samePropertyList);
  }

  public static class StringMatchStrategy {
    private final Pattern myPattern;

    /**
     * When flag is true then value for matching is passed as original, otherwise it is compacted by trimming
     */
    private final boolean myUserProvidedRegex;

    public StringMatchStrategy(Pattern pattern, boolean userProvidedRegex) {
      myPattern = pattern;
      myUserProvidedRegex = userProvidedRegex;
    }

    public Pattern getPattern() {
      return myPattern;
    }

    public boolean isUserProvidedRegex() {
      return myUserProvidedRegex;
    }

    /**
     * A user regex may match anywhere in the raw value; wildcard and literal patterns must match
     * the whole trimmed value, so "  abc " matches the literal "abc".
     */
    public boolean match(@NotNull String value) {
      if (!myUserProvidedRegex) {
        value = value.trim();
      }
      Matcher matcher = myPattern.matcher(value);
      return myUserProvidedRegex ? matcher.find() : matcher.matches();
    }

    @Override
    public String toString() {
      return myPattern+(myUserProvidedRegex?" (user-provided)":"");
    }

  }

}
