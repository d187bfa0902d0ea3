package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.expr.value.ExprValue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The arguments of a function call, evaluated on demand, with conversions; a wrong count or type
 * ends the call with an error value.
 */
public interface ExprFunctionArguments extends Iterable<ExprValue> {
  int size();

  /**
   * Both bounds are inclusive, as require(count) passes count for both; a size outside them ends
   * the call with an error value.
   */
  void require(int minCount, int maxCount);

  default void require(int count) {
    // Exactly count arguments.
    require(count, count);
  }

  default void requireMinimum(int minCount) {
    // Integer.MAX_VALUE leaves no upper bound.
    require(minCount, Integer.MAX_VALUE);
  }

  @NotNull ExprValue get(int index);

  @Nullable String getStringRepresentation(int index);

  @NotNull String getStringRepresentationWithDefault(int index, @NotNull String defaultValue);

  @Nullable BigDecimal getNumber(int index);

  @NotNull BigDecimal getNumberWithDefault(int index, @NotNull BigDecimal defaultValue);

  int getInt(int index);

  long getLong(int index);

  int getIntWithDefault(int index, int defaultValue);

  @Nullable String getString(int index);

  @NotNull String getStringWithDefault(int index, @NotNull String defaultValue);

  @NotNull List<ExprValue> getArray(int index);

  /**
   * Null for undefined, or for a falsy value that does not convert; any other value that does not
   * convert is a type error.
   */
  @Nullable <T> T getTyped(int index, @NotNull ExprValueType<T> type);

  @NotNull <T> T getTypedWithDefault(int index, @NotNull ExprValueType<T> type, @NotNull T defaultValue);

  ExprValue executeLambda(int index, ExprValue... arguments);

  void requireLambda(int index);

  void requireValue(int index);

  Stream<ExprValue> stream();

  /**
   * The arguments after the first skip ones.
   */
  ExprFunctionArguments shift(int skip);

  ExprFunctionArguments addArgument(int pos, ExprValue value);

  @NotNull Locale getSystemLocale();

  @NotNull Locale getUserLocale();

  @NotNull TimeZone getUserTimeZone();

  @NotNull TimeZone getSystemTimeZone();
}
