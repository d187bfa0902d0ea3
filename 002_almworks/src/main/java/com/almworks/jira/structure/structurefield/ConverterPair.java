/*
 * Converts values both ways between a representation type and a value type. It offers ready-made
 * pairs and wrappers that combine them. SimpleConverterPair wraps two functions and passes null
 * through without calling either one. map chains two pairs, so parse runs this pair and then the
 * target pair, while format runs them in reverse. list applies a pair to each element and drops
 * null results. The other implementations unwrap by unchecked cast, call a custom field type's
 * named methods, read number lists, or delegate to a duration format helper.
 */
package com.almworks.jira.structure.structurefield;

import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.FormatHelper;
import com.almworks.structure.commons.util.CommonHacks;
import com.atlassian.core.util.InvalidDurationException;
import com.atlassian.jira.issue.customfields.CustomFieldType;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Two-way conversion between a representation type and a value type.
 * @param <I> representation type produced by {@link #format} and consumed by {@link #parse}
 * @param <O> value type
 * @param <E> exception that {@link #parse} may throw
 */
public interface ConverterPair<I, O, E extends Exception> {
  /**
   * Blank or whitespace-only text parses to null, "42" parses to 42L, and other text makes
   * Long.parseLong throw NumberFormatException. Formatting uses toString, so 42L becomes "42".
   */
  ConverterPair<String, Long, RuntimeException> LONG = new SimpleConverterPair<>(Object::toString, s -> StringUtils.isBlank(s) ? null : Long.parseLong(s));
  /**
   * Only the empty string is mapped to null. Any other object goes through
   * StructureUtil.getSingleString, and format returns its input unchanged.
   */
  ConverterPair<Object, String, RuntimeException> STRING = new SimpleConverterPair<>(s -> s, o -> "".equals(o) ? null : StructureUtil.getSingleString(o));
  ConverterPair<Object, List<String>, RuntimeException> STRING_LIST = new SimpleConverterPair<Object, List<String>>(l -> l, StructureUtil::getStringList);
  /** An object formatted as its string form; a string parsed as itself (an option's id in text). */
  ConverterPair<String, Object, RuntimeException> OBJECT = new SimpleConverterPair<>(Object::toString, s -> s);
  /**
   * format writes the value as JSON text. parse reads the text back as a plain Object, not as a
   * typed class.
   */
  ConverterPair<String, Object, RuntimeException> JSON = new SimpleConverterPair<>(StructureUtil::toJson, s -> StructureUtil.fromJson(s, Object.class));
  /**
   * Both directions use the JVM default zone. format takes the start of the day in that zone, and
   * parse takes the calendar day of the instant in that zone. A round trip gives the same day only
   * if the default zone is the same at both calls.
   */
  ConverterPair<Date, LocalDate, RuntimeException> LOCAL_DATE = new SimpleConverterPair<>(localDate -> Date.from(localDate.atStartOfDay(TimeZone.getDefault().toZoneId()).toInstant()),
    date -> date.toInstant().atZone(TimeZone.getDefault().toZoneId()).toLocalDate());

  I format(O value);
  O parse(I input) throws E;

  /**
   * The exception type is a wildcard because either step may throw. For example, LONG.map(t)
   * parses "5" with LONG to 5L and then hands 5L to t.parse.
   */
  default <F> ConverterPair<I, F, ?> map(ConverterPair<O, F, ? extends Exception> targetConverter) {
    return new MappingConverterPair<>(this, targetConverter);
  }

  default ConverterPair<List<I>, List<O>, E> list() {
    return new ListConverterPair<>(this);
  }

  /**
   * Neither function ever sees null, because format and parse return null first.
   */
  class SimpleConverterPair<I, O> implements ConverterPair<I, O, RuntimeException> {
    private final Function<O, I> myFormatter;
    private final Function<I, O> myParser;

    public SimpleConverterPair(Function<O, I> formatter, Function<I, O> parser) {
      myFormatter = formatter;
      myParser = parser;
    }

    @Override
    public I format(O value) {
      return value == null ? null : myFormatter.apply(value);
    }

    @Override
    public O parse(I input) throws RuntimeException {
      return input == null ? null : myParser.apply(input);
    }
  }

  class MappingConverterPair<I, O, R, E extends Exception> implements ConverterPair<I, R, E> {
    private final ConverterPair<I, O, ? extends E> mySourceConverter;
    private final ConverterPair<O, R, ? extends E> myTargetConverter;

    public MappingConverterPair(ConverterPair<I, O, ? extends E> sourceConverter, ConverterPair<O, R, ? extends E> targetConverter) {
      mySourceConverter = sourceConverter;
      myTargetConverter = targetConverter;
    }

    @Override
    public I format(R value) {
      return mySourceConverter.format(myTargetConverter.format(value));
    }

    @Override
    public R parse(I input) throws E {
      // Whatever the source returns, null included, is handed to the target as is.
      return myTargetConverter.parse(mySourceConverter.parse(input));
    }
  }

  class ListConverterPair<I, O, E extends Exception> implements ConverterPair<List<I>, List<O>, E> {
    private final ConverterPair<I, O, E> myDelegateConverter;

    public ListConverterPair(ConverterPair<I, O, E> delegateConverter) {
      myDelegateConverter = delegateConverter;
    }

    @Override
    public List<I> format(List<O> value) {
      // Null results from the delegate are dropped, so the output can be shorter than the input,
      // with order kept. The list itself must not be null, or stream() throws
      // NullPointerException.
      return value
        .stream()
        .map(myDelegateConverter::format)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
    }

    @Override
    public List<O> parse(List<I> input) throws E {
      // Uses a loop rather than a stream so that the delegate's checked exception E can propagate.
      // For example, LONG.list() parses ["1", " ", "3"] to [1, 3], because the blank entry parses
      // to null and is skipped.
      List<O> results = new ArrayList<>();
      for (I it : input) {
        O output = myDelegateConverter.parse(it);
        if (output != null)
          results.add(output);
      }
      return results;
    }
  }

  /**
   * Converts nothing: both directions return the same reference. Under erasure the cast is
   * unchecked, so no check happens here, and a mismatch surfaces only where the caller uses the
   * value as its static type.
   */
  class UnsafeCastConverterPair<I, O> implements ConverterPair<I, O, ClassCastException> {
    /**
     * One instance serves all type arguments. instance() can re-type it because the class holds no
     * state.
     */
    private static final UnsafeCastConverterPair<?, ?> INSTANCE = new UnsafeCastConverterPair();

    @SuppressWarnings("unchecked")
    public static <I, O> UnsafeCastConverterPair<I, O> instance() {
      return (UnsafeCastConverterPair<I, O>) INSTANCE;
    }

    @SuppressWarnings("unchecked")
    @Override
    public I format(O value) {
      return (I) value;
    }

    @SuppressWarnings("unchecked")
    @Override
    public O parse(I input) throws ClassCastException {
      return (O) input;
    }
  }

  /**
   * Both directions call a method, named at construction, on the given custom field type through
   * CommonHacks.callMethod, passing myParameterType with the value.
   */
  class CustomFieldDBValueConverterPair implements ConverterPair<Object, Object, Exception> {
    private final CustomFieldType<?, ?> myCustomFieldType;
    private final String myFormatMethodName;
    private final String myParseMethodName;
    private final Class<?> myParameterType;

    public CustomFieldDBValueConverterPair(CustomFieldType<?, ?> customFieldType, String formatMethodName, String parseMethodName, Class<?> parameterType) {
      myCustomFieldType = customFieldType;
      myFormatMethodName = formatMethodName;
      myParseMethodName = parseMethodName;
      myParameterType = parameterType;
    }

    @Override
    public Object format(Object value) {
      // format cannot declare checked exceptions, so those are wrapped with the method name.
      // RuntimeException is caught first so it is rethrown unchanged instead of being wrapped.
      try {
        return CommonHacks.callMethod(myCustomFieldType, myFormatMethodName, myParameterType, value);
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new StructureRuntimeException("Error calling CustomFieldType." + myFormatMethodName, e);
      }
    }

    @Override
    public Object parse(Object input) throws Exception {
      // Any exception from the call propagates, since parse declares Exception.
      return CommonHacks.callMethod(myCustomFieldType, myParseMethodName, myParameterType, input);
    }
  }

  /**
   * A JSON list of numbers as doubles (JSON numbers read back as integers or doubles); null stays null.
   */
  class DoubleListConverterPair implements ConverterPair<Object, List<Double>, RuntimeException> {
    @Override
    public Object format(List<Double> value) {
      return value;
    }

    /**
     * Each element must be a Number or null, and the input itself must be a List. Null elements
     * are kept, unlike in ListConverterPair, so [1, 2.5, null] becomes [1.0, 2.5, null].
     */
    @Override
    public List<Double> parse(Object input) {
      if (input == null) return null;
      List<Double> results = new ArrayList<>();
      for (Object it : (List<?>) input) {
        results.add(it == null ? null : ((Number) it).doubleValue());
      }
      return results;
    }
  }

  class DurationConverterPair implements ConverterPair<String, Long, InvalidDurationException> {
    private final FormatHelper myFormatHelper;

    DurationConverterPair(FormatHelper formatHelper) {
      myFormatHelper = formatHelper;
    }

    @Override
    public String format(Long value) {
      // Passes the value, null included, straight to formatDuration, with no scaling.
      return myFormatHelper.formatDuration(value);
    }

    @Override
    public Long parse(String input) throws InvalidDurationException {
      // Blank text and a null helper result both give null. Any other result is multiplied by
      // 1000, so a helper result of 90 becomes 90000.
      if (StringUtils.isBlank(input)) return null;
      Long duration =  myFormatHelper.parseDurationAsJiraTime(input);
      if (duration == null) return null;
      else return duration * 1000L;
    }
  }
}
