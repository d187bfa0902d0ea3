/*
 * Pairs a structure field type with a conversion that turns the field's stored value into a value
 * of a set format. The pairs sit in a static table that is built once when the class loads and is
 * keyed by the field type's key. Callers get a converter with forField, read
 * getContextDependencies to learn which context inputs the result depends on, and then call
 * getExtendedValue with a context that supplies the time zone. A field type with no entry in the
 * table gets no converter.
 */
package com.almworks.jira.structure.memo;

import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldTypeInfo;
import com.almworks.jira.structure.util.ExtendedValueTools;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Converts structure field values to extended values, depending on the field type
 * (dates become epoch milliseconds, durations stay as they are, users become item identities).
 */
public class MemoExtendedValueConverter<T, F> {
  /**
   * Collectors.toMap throws IllegalStateException if two entries share a key. The date conversion
   * takes midnight of the date in the context's time zone, so in a UTC+2 zone the result is
   * 7,200,000 ms smaller than in UTC. That is why only the date entry declares the user time zone
   * dependency.
   */
  private static final Map<String, MemoExtendedValueConverter<?, ?>> CONVERTERS =
      Stream.of(
              new MemoExtendedValueConverter<>(StructureFieldTypeInfo.DATE, ValueFormat.TIME,
                  (value, context) -> value == null ? null : value.atStartOfDay(context.getTimeZone().toZoneId()).toInstant().toEpochMilli(),
                  EnumSet.of(AttributeContextDependency.USER_TIMEZONE), false),
              new MemoExtendedValueConverter<>(StructureFieldTypeInfo.DURATION, ValueFormat.DURATION,
                  (value, context) -> value, Collections.emptySet(), false),
              new MemoExtendedValueConverter<>(StructureFieldTypeInfo.SINGLE_USER, ExtendedValueTools.VALUE_FORMAT,
                  (value, context) -> value == null ? null : CoreIdentities.user(value), Collections.emptySet(), true)
          )
          .collect(Collectors.toMap(c -> c.myFieldTypeInfo.getKey(), Function.identity()));

  private final StructureFieldTypeInfo<T> myFieldTypeInfo;
  private final ValueFormat<F> myDefaultValueFormat;
  private final BiFunction<T, MemoExtendedValueContext, F> myConversion;
  private final Set<AttributeContextDependency> myContextDependencies;
  /**
   * True only for the single user converter, whose result is an item identity built from the user
   * rather than a plain value.
   */
  private final boolean myItemBased;

  private MemoExtendedValueConverter(StructureFieldTypeInfo<T> fieldTypeInfo, ValueFormat<F> defaultValueFormat,
      BiFunction<T, MemoExtendedValueContext, F> conversion, Set<AttributeContextDependency> contextDependencies,
      boolean itemBased)
  {
    myFieldTypeInfo = fieldTypeInfo;
    myDefaultValueFormat = defaultValueFormat;
    myConversion = conversion;
    myContextDependencies = contextDependencies;
    myItemBased = itemBased;
  }

  /**
   * Returns null for any field type other than date, duration and single user. The unchecked cast
   * relies on the table pairing each key with a converter of the matching value type.
   */
  @Nullable
  public static <T> MemoExtendedValueConverter<T, ?> forField(StructureField<T> field) {
    //noinspection unchecked
    return (MemoExtendedValueConverter<T, ?>) CONVERTERS.get(field.getType().getInfo().getKey());
  }

  public ValueFormat<F> getDefaultValueFormat() {
    return myDefaultValueFormat;
  }

  public Set<AttributeContextDependency> getContextDependencies() {
    return myContextDependencies;
  }

  /**
   * Null handling belongs to each conversion: date and user turn null into null, and duration
   * passes any value through unchanged, null included.
   */
  @Nullable
  public F getExtendedValue(@Nullable T value, @NotNull MemoExtendedValueContext context) {
    return myConversion.apply(value, context);
  }

  public boolean isItemBased() {
    return myItemBased;
  }
}
