/*
 * Turns a structure value into a JIRA field value, wrapped in a Response that holds either the
 * value or an error key with its arguments. Each factory pairs a Parser lambda with the
 * ValueFormat of the input it accepts and two flags: multi-valued, and whether a custom field is
 * required. The item factories run ExtendedValueTools.accept on the value with a visitor built for
 * each parse. The single-valued visitor converts strings, numbers and item identities, and unwraps
 * one-element lists. The multi-valued visitor wraps scalars into a one-element list and sends
 * every element through an inner single-valued visitor, stopping at the first error. Date parsing
 * turns a Long timestamp into a Date, shifted to the JVM time zone when the attribute spec marks
 * it as shifted.
 */
package com.almworks.jira.structure.extension.field;

import com.almworks.jira.structure.StructureDateTimeService;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.item.CoreItemTypes;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.extension.field.parser.ParserContext;
import com.almworks.jira.structure.util.ExtendedValueTools;
import com.almworks.jira.structure.util.Response;
import com.almworks.structure.commons.util.AttributeUtil;
import com.atlassian.jira.issue.fields.Field;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.LongUnaryOperator;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/**
 * Contains functions that parse structure value to a JIRA value.
 *
 * @param <T> type of plain JIRA value
 * @param <S> type of source value
 */
public class AttributeSupport<T, S> {
  /**
   * The format callers must supply the source value in; parse trusts that the value matches it.
   */
  private final ValueFormat<S> myValueFormat;
  private final boolean myMultiValued;
  /**
   * Only the two forCustomFieldItem factories set this to true.
   */
  private final boolean myCustomFieldRequired;
  private final Parser<T, S> myParser;

  private AttributeSupport(Parser<T, S> parser, ValueFormat<S> valueFormat, boolean multiValued, boolean customFieldRequired) {
    myParser = parser;
    myValueFormat = valueFormat;
    myMultiValued = multiValued;
    myCustomFieldRequired = customFieldRequired;
  }

  public static <T> AttributeSupport<T, T> forPlainValue(ValueFormat<T> valueFormat) {
    return AttributeSupport.forPlainValue(valueFormat, Function.<T>identity());
  }

  public static <T, S> AttributeSupport<T, S> forPlainValue(ValueFormat<S> valueFormat, Function<S, T> conversion) {
    // The conversion result is always wrapped as a success, even when it is null.
    Parser<T, S> parser = (value, context) -> Response.value(conversion.apply(value));
    return new AttributeSupport<>(parser, valueFormat, false, false);
  }

  public static AttributeSupport<Date, Long> forDateValue() {
    Parser<Date, Long> parser = (value, context) -> {
      // The spec is cast unchecked to a Long spec, and the shift rule is chosen again on every
      // parse from that context's spec.
      BiFunction<Long, TimeZone, Date> f = createDateShiftFunction((AttributeSpec<Long>) context.getAttributeSpec());
      Date date = f.apply(value, context.getTimeZone());
      return Response.value(date);
    };

    return new AttributeSupport<>(parser, ValueFormat.TIME, false, false);
  }


  /**
   * For Custom Field items
   */
  public static <T> AttributeSupport<Collection<T>, Object> forCustomFieldItemValues(CFContextAwareConverter<T> converter, Function<ItemIdentity, T> itemIdConverter, Predicate<ItemIdentity> itemIdTest, String parseError) {
    Parser<Collection<T>, Object> parser = (value, context) -> {
      // The converter is bound to this call's context, so a new visitor is built for each parse
      // instead of being shared.
      Function<String, T> stringConverter = s -> converter.apply(s, context);
      AbstractConvertingVisitor<Collection<T>> avv = new MultiValuedConvertingVisitor<>(stringConverter, itemIdConverter, itemIdTest, parseError, context.getFieldName());
      return ExtendedValueTools.accept(value, avv);
    };

    // Multi-valued and custom-field-required are both true.
    return new AttributeSupport<>(parser, ExtendedValueTools.VALUE_FORMAT, true, true);
  }

  public static <T> AttributeSupport<T, Object> forCustomFieldItemValue(CFContextAwareConverter<T> converter, Function<ItemIdentity, T> itemIdConverter, Predicate<ItemIdentity> itemIdTest, String parseError) {
    Parser<T, Object> parserCreator = (value, context) -> {
      Function<String, T> stringConverter = s -> converter.apply(s,context);
      AbstractConvertingVisitor<T> avv = new SingleValuedConvertingVisitor<>(stringConverter, itemIdConverter, itemIdTest, parseError, context.getFieldName());
      return ExtendedValueTools.accept(value, avv);
    };

    return new AttributeSupport<>(parserCreator, ExtendedValueTools.VALUE_FORMAT, false, true);
  }

  public static <T> AttributeSupport<Collection<T>, Object> forItemValues(Function<String, T> stringConverter, Function<ItemIdentity, T> itemIdConverter, Predicate<ItemIdentity> itemIdTest, String parseError) {
    Parser<Collection<T>, Object> parser = (value, context) -> {
      // The string converter needs no context, but the visitor is still built per call because the
      // field name used in error messages comes from the context.
      AbstractConvertingVisitor<Collection<T>> avv = new MultiValuedConvertingVisitor<>(stringConverter, itemIdConverter, itemIdTest, parseError, context.getFieldName());
      return ExtendedValueTools.accept(value, avv);
    };

    return new AttributeSupport<>(parser, ExtendedValueTools.VALUE_FORMAT, true, false);
  }

  public static <T> AttributeSupport<T, Object> forItemValue(Function<String, T> stringConverter, Function<ItemIdentity, T> itemIdConverter, Predicate<ItemIdentity> itemIdTest, String parseError) {
    Parser<T, Object> parser = (value, context) -> {
      AbstractConvertingVisitor<T> avv = new SingleValuedConvertingVisitor<>(stringConverter, itemIdConverter, itemIdTest, parseError, context.getFieldName());
      return ExtendedValueTools.accept(value, avv);
    };

    return new AttributeSupport<>(parser, ExtendedValueTools.VALUE_FORMAT, false, false);
  }

  public static <T> AttributeSupport<Collection<T>, Object> forItemValues(BiFunction<String, ParserContext, T> converter, Function<ItemIdentity, T> itemIdConverter, Predicate<ItemIdentity> itemIdTest, String parseError) {
    Parser<Collection<T>, Object> parser = (value, context) -> {
      Function<String, T> stringConverter = s -> converter.apply(s, context);
      AbstractConvertingVisitor<Collection<T>> avv = new MultiValuedConvertingVisitor<>(stringConverter, itemIdConverter, itemIdTest, parseError, context.getFieldName());
      return ExtendedValueTools.accept(value, avv);
    };

    return new AttributeSupport<>(parser, ExtendedValueTools.VALUE_FORMAT, true, false);
  }

  public static <T> AttributeSupport<T, Object> forItemValue(BiFunction<String, ParserContext, T> converter, Function<ItemIdentity, T> itemIdConverter, Predicate<ItemIdentity> itemIdTest, String parseError) {
    Parser<T, Object> parser = (value, context) -> {
      // Unlike the other item factories, the field name for error messages comes from
      // context.getField() rather than context.getFieldName().
      Field field = context.getField();
      Function<String, T> stringConverter = s -> converter.apply(s, context);
      AbstractConvertingVisitor<T> avv = new SingleValuedConvertingVisitor<>(stringConverter, itemIdConverter, itemIdTest, parseError, field.getName());
      return ExtendedValueTools.accept(value, avv);
    };

    return new AttributeSupport<>(parser, ExtendedValueTools.VALUE_FORMAT, false, false);
  }

  /**
   *
   * @param value structure value to be parsed
   * @param context parser context.
   */
  public Response<T> parse(S value, ParserContext context) {
    return myParser.parse(value, context);
  }

  /**
   * A shift is applied only when AttributeUtil.isDateShifted holds and the spec's format is TIME.
   * Otherwise the timestamp becomes a Date unchanged. A null timestamp yields null in both
   * branches.
   */
  private static BiFunction<Long, TimeZone, Date> createDateShiftFunction(AttributeSpec<Long> spec) {
    if (AttributeUtil.isDateShifted(spec) && ValueFormat.TIME.equals(spec.getFormat())) {
      return (timestamp, timeZone) -> {
        // The correction function is fetched on every call, for the zone passed at that moment.
        LongUnaryOperator correctionFunction = StructureDateTimeService.getTimestampCorrectionFunctionToJVMTZ(timeZone);
        return timestamp == null ? null : new Date(correctionFunction.applyAsLong(timestamp));
      };
    }
    else return (ms, tz) -> ms == null ? null : new Date(ms);
  }

  public ValueFormat<S> getValueFormat() {
    return myValueFormat;
  }

  public boolean isCustomFieldRequired() {
    return myCustomFieldRequired;
  }

  public boolean isMultiValued() {
    return myMultiValued;
  }

  private interface Parser<T, S> {
    Response<T> parse(S value, ParserContext context);
  }

  /**
   * Shared by both visitors: null is a successful null value, while booleans and maps are always
   * errors that carry the field name.
   */
  private static abstract class AbstractConvertingVisitor<T> implements ExtendedValueTools.ExtendedValueVisitor<Response<T>> {
    protected final String myFieldName;

    protected AbstractConvertingVisitor(String fieldName) {
      myFieldName = fieldName;
    }

    @Override
    public Response<T> visitNull() {
      return Response.value(null);
    }

    @Override
    public Response<T> visitBoolean(@NotNull Boolean bool) {
      return Response.error("s.ext.effect.error.not-boolean", myFieldName);
    }

    @Override
    public Response<T> visitMap(@NotNull Map<?, ?> map) {
      return Response.error("s.ext.effect.error.not-map", myFieldName);
    }
  }

  private static class SingleValuedConvertingVisitor<T> extends AbstractConvertingVisitor<T> {
    // ATTENTION: if string conversion depends on context, then it cannot be used in other class (currently for multi-valued)
    private final Function<String, T> myStringConverter;
    private final Function<ItemIdentity, T> myItemIdConverter;
    private final Predicate<ItemIdentity> myItemIdTest;
    private final String myParseError;

    public SingleValuedConvertingVisitor(Function<String, T> stringConverter, Function<ItemIdentity, T> itemIdConverter, Predicate<ItemIdentity> itemIdTest, String parseError, String fieldName) {
      super(fieldName);
      myStringConverter = stringConverter;
      myItemIdConverter = itemIdConverter;
      myItemIdTest = itemIdTest;
      myParseError = parseError;
    }

    /**
     * A null conversion result is an error only when a parse-error key is set, with the input
     * string as its argument; otherwise null succeeds.
     */
    public Response<T> visitString(@NotNull String string) {
      T value = myStringConverter.apply(string);
      if (value == null && myParseError != null) {
        return Response.error(myParseError, string);
      }
      return Response.value(value);
    }

    /**
     * Doubles and floats go through doubleValue and every other Number through longValue, and the
     * text is then normalized. For example, 2.50 gives "2.5", 3.0 gives "3", and the Integer 100
     * gives "100", because toPlainString undoes the 1E+2 that stripTrailingZeros produces.
     */
    public Response<T> visitNumber(@NotNull Number number) {
      BigDecimal decimal;
      if (number instanceof Double || number instanceof Float) {
        decimal = BigDecimal.valueOf(number.doubleValue());
      } else {
        decimal = BigDecimal.valueOf(number.longValue());
      }
      T value = myStringConverter.apply(decimal.stripTrailingZeros().toPlainString());
      // Unlike visitString, a null result here is always an error, whether or not a parse-error
      // key is set.
      if (value == null)
        return Response.error("s.ext.effect.error.not-number", myFieldName);
      else
        return Response.value(value);
    }

    public Response<T> visitItemIdentity(@NotNull ItemIdentity itemIdentity) {
      // An identity that fails the test is a not-item error naming its simplified type. One that
      // passes but converts to null is a parse error with its long or string id, if a parse-error
      // key exists, and otherwise a null value.
      if (myItemIdTest.test(itemIdentity)) {
        T correctItem = myItemIdConverter.apply(itemIdentity);
        if (correctItem == null && myParseError != null) {
          return Response.error(myParseError, itemIdentity.isLongId() ? itemIdentity.getLongId() : itemIdentity.getStringId());
        } else {
          return Response.value(correctItem);
        }
      } else {
        return Response.error("s.ext.effect.error.not-item", CoreItemTypes.simplifyType(itemIdentity.getItemType()), myFieldName);
      }
    }

    /**
     * An empty list means no value. A single element is visited in place, recursively, so [[x]]
     * behaves like x. Two or more elements are rejected for a single-valued field.
     */
    public Response<T> visitList(@NotNull List<?> list) {
      if (list.isEmpty()) {
        return Response.value(null);
      } else if (list.size() == 1) {
        return ExtendedValueTools.accept(list.get(0), this);
      } else {
        return Response.error("s.ext.effect.error.not-multiple", myFieldName);
      }
    }
  }

  /**
   * Collects results element by element by reusing the single-valued rules, so element handling is
   * defined in one place.
   */
  private static class MultiValuedConvertingVisitor<T> extends AbstractConvertingVisitor<Collection<T>> {
    private final SingleValuedConvertingVisitor<T> mySingleValuedVisitor;

    protected MultiValuedConvertingVisitor(Function<String, T> stringConverter, Function<ItemIdentity, T> itemIdConverter, Predicate<ItemIdentity> itemIdTest, String parseError, String fieldName) {
      super(fieldName);
      mySingleValuedVisitor = new SingleValuedConvertingVisitor<>(stringConverter, itemIdConverter, itemIdTest, parseError, fieldName);
    }

    public Response<Collection<T>> visitString(@NotNull String string) {
      // A scalar is treated as a one-element list, so "a" and ["a"] give the same collection.
      return visitList(Collections.singletonList(string));
    }

    public Response<Collection<T>> visitNumber(@NotNull Number number) {
      return visitList(Collections.singletonList(number));
    }

    public Response<Collection<T>> visitItemIdentity(@NotNull ItemIdentity itemIdentity) {
      return visitList(Collections.singletonList(itemIdentity));
    }

    public Response<Collection<T>> visitList(@NotNull List<?> list) {
      List<T> result = new ArrayList<>();
      // Stops at the first failing element and returns only its error, so nothing partial is
      // returned. Null results, for example from a null or an empty nested list, are kept as null
      // entries: ["a", [], "b"] yields three entries, the middle one null.
      for (Object value : list) {
        Response<T> response = ExtendedValueTools.accept(value, mySingleValuedVisitor);
        if (response.isError()) {
          return Response.error(response.getError());
        }
        result.add(response.getValue());
      }
      return Response.value(result);
    }
  }

  @FunctionalInterface
  public interface CFContextAwareConverter<T> {
    /**
     * Receives the raw string together with the parse's context, so the conversion can depend on
     * that context.
     */
    T apply(String value, ParserContext context);
  }

}
