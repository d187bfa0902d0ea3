/*
 * Turns change-history entries into typed field values. Each factory fixes three flags
 * (multi-valued, fallback allowed, incremental) and a HistoryAccessor that reads either the raw
 * value or the display string. readHistoryValue only forwards to that accessor with the
 * IssueFieldContext. Factories reading the raw value allow fallback, and those reading the display
 * string do not. The public static functions are ready-made converters for use with these
 * factories.
 */
package com.almworks.jira.structure.extension.field;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.apache.commons.lang.StringUtils.isEmpty;

/**
 * Support for reading field values from change history entries, either from the raw value or from the display string.
 * <p>
 * If {@code multiValued} is true, the history entry is split according to the given splitter.
 */
public class HistorySupport<T> {
    /**
     * Greedy and used with matches(), so the whole input must be bracketed and everything between
     * the first '[' and the last ']' is kept: "[a, b]" gives "a, b".
     */
    private static final Pattern TEXT_IN_BRACKETS = Pattern.compile("\\[(.*)]");
    /**
     * Captures only the second parenthesised number: "Parent values: X(10)Level 1 values: Y(20)"
     * gives "20".
     */
    private static final Pattern CASCADE_SELECT_HISTORY_ENTRY = Pattern
        .compile("Parent values: .*\\([0-9]+\\)Level 1 values: .*\\(([0-9]+)\\)");
    public static final DateTimeFormatter HISTORY_DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    private final boolean myMultiValued;
    private final boolean myFallbackAllowed;
    private final boolean myIncremental;

    private final HistoryAccessor<T> myHistoryAccessor;

    private HistorySupport(boolean multiValued, boolean fallbackAllowed, boolean incremental, HistoryAccessor<T> historyAccessor) {
        myMultiValued = multiValued;
        myFallbackAllowed = fallbackAllowed;
        myIncremental = incremental;
        myHistoryAccessor = historyAccessor;
    }

    /**
     * An empty or null raw value yields null without calling valueFunction.
     */
    public static <T> HistorySupport<T> forValue(Function<String, T> valueFunction) {
        return new HistorySupport<>(false, true, false, (value, string, parameterHook) ->
                isEmpty(value) ? null : valueFunction.apply(value));
    }

    /**
     * Each entry carries one value, wrapped in a singleton collection; it is flagged both
     * multi-valued and incremental.
     */
    public static <T> HistorySupport<Collection<T>> forIncrementalValue(Function<String, T> valueFunction) {
        return new HistorySupport<>(true, true, true, (value, string, parameterHook) ->
                isEmpty(value) ? null : Collections.singleton(valueFunction.apply(value)));
    }

    /**
     * The raw value must be an ISO local date; it is read as midnight in the context's time zone.
     */
    public static HistorySupport<Date> forDateValue() {
        return new HistorySupport<>(false, true, false, (value, string, parameterHook) ->
                isEmpty(value) ? null : parseDateInHistory(value, parameterHook.getTimeZone()));
    }

    /**
     * Reads only the display string, ignoring the raw value.
     */
    public static <T> HistorySupport<T> forString(Function<String, T> stringFunction) {
        return new HistorySupport<>(false, false, false, (value, string, parameterHook) ->
                isEmpty(string) ? null : stringFunction.apply(string));
    }

    public static <T> HistorySupport<Collection<T>> forValue(Function<String, String[]> splitter,
            Function<String, T> valueFunction)
    {
        return new HistorySupport<>(true, true, false, (value, string, parameterHook) ->
                parseMultiple(value, splitter, valueFunction));
    }

    public static <T> HistorySupport<Collection<T>> forString(Function<String, String[]> splitter,
            Function<String, T> stringFunction)
    {
        return new HistorySupport<>(true, false, false, (value, string, parameterHook) ->
                parseMultiple(string, splitter, stringFunction));
    }

    /**
     * Empty input gives null rather than an empty list. Each empty piece becomes a null element
     * that is kept, so a split of ["1", "", "3"] gives [f("1"), null, f("3")].
     */
    private static <T> Collection<T> parseMultiple(String in, Function<String, String[]> split, Function<String, T> converter) {
        if (isEmpty(in))
            return null;
        Stream<T> stream = Stream.of(split.apply(in)).map(in1 -> isEmpty(in1) ? null : converter.apply(in1));
        return stream.collect(Collectors.toList());
    }

    private static Date parseDateInHistory(String input, TimeZone timeZone) {
        // Converts start-of-day epoch seconds to milliseconds. In a zone one hour ahead of UTC the
        // result is one hour before that day's UTC midnight. Input not in yyyy-MM-dd form throws
        // DateTimeParseException.
        long millis = 1000 * LocalDate.parse(input, DateTimeFormatter.ISO_LOCAL_DATE).atStartOfDay()
            .atZone(timeZone.toZoneId()).toEpochSecond();
        return new Date(millis);
    }

    /**
     * Returns the first capture group when the whole input matches, and null for empty or
     * non-matching input.
     */
    private static Function<String, String> matchPattern(Pattern pattern) {
        return input -> {
            if (isEmpty(input))
                return null;
            Matcher matcher = pattern.matcher(input);
            if (matcher.matches())
                return matcher.group(1);
            else
                return null;
        };
    }

    public static final Function<String, String> REMOVE_BRACKETS = matchPattern(TEXT_IN_BRACKETS);

    public static final Function<String, String> DECODE_CASCADE_SELECT = matchPattern(CASCADE_SELECT_HISTORY_ENTRY);

    /**
     * Null passes through as null; an empty or non-numeric string throws NumberFormatException.
     */
    public static final Function<String, Long> PARSE_LONG = input -> input == null ? null : Long.parseLong(input);

    public boolean isMultiValued() {
        return myMultiValued;
    }

    public boolean isFallbackAllowed() {
        return myFallbackAllowed;
    }

    public boolean isIncremental() {
        return myIncremental;
    }

    /**
     * Which of value and string is consulted, and how, depends on the factory that built this
     * instance.
     */
    public T readHistoryValue(String value, String string, IssueFieldContext parameterHook) {
        return myHistoryAccessor.getValueOf(value, string, parameterHook);
    }

    private interface HistoryAccessor<T> {
        T getValueOf(String value, String string, IssueFieldContext parameterProvider);
    }
}
