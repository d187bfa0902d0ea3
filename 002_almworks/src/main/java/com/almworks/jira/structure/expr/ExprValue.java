/*
 * Holds one immutable expression result, which is exactly one of four kinds: undefined, an error
 * with a non-zero code, a string, or a BigDecimal number. Booleans are encoded as the numbers 0
 * and 1. The static factories turn null inputs into UNDEFINED and non-finite doubles into
 * ARITHMETIC_ERROR. Truthiness and the string/number conversions accept any kind, but undefined
 * and error values convert to null.
 */
package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.expr.executor.ExprExecutorUtil;

import java.math.BigDecimal;
import java.util.Objects;

import javax.annotation.concurrent.Immutable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Immutable
public final class ExprValue {
  /**
   * Undefined has a null value and error code 0, and isUndefined checks both fields; an error also
   * has a null value but a non-zero code.
   */
  public static final ExprValue UNDEFINED = new ExprValue(null, 0);

  public static final ExprValue PARSE_ERROR = error(1);
  public static final ExprValue UNKNOWN_FUNCTION = error(2);
  public static final ExprValue INVALID_ARGUMENT_COUNT = error(3);
  public static final ExprValue ARITHMETIC_ERROR = error(4);
  public static final ExprValue ATTRIBUTE_ERROR = error(5);
  public static final ExprValue FUNCTION_EXECUTION_ERROR = error(6);
  public static final ExprValue VALUE_CONVERSION_ERROR = error(7);
  public static final ExprValue MALFORMED_REGEX_ERROR = error(8);
  public static final ExprValue INTERNAL_ERROR = error(9);
  public static final ExprValue INVALID_VALUE_ERROR = error(10);
  public static final ExprValue AGGREGATION_ERROR = error(11);


  public static final ExprValue FALSE = new ExprValue(BigDecimal.ZERO);
  public static final ExprValue TRUE = new ExprValue(BigDecimal.ONE);

  @Nullable private final Object myValue;
  private final int myErrorCode;

  private ExprValue(@Nullable Object value, int errorCode) {
    // An error instance never carries a payload, so a value is either present or the instance is
    // undefined or an error.
    assert value == null || value instanceof String || value instanceof BigDecimal : value.getClass();
    assert errorCode == 0 || value == null : errorCode + " " + value;
    myValue = value;
    myErrorCode = errorCode;
  }

  public ExprValue(BigDecimal value) {
    this(value, 0);
  }

  public ExprValue(String value) {
    this(value, 0);
  }

  public static <T> ExprValue of(ExprValueType<T> type, @Nullable T value) {
    // The null check comes before the type dispatch, so a null value gives UNDEFINED even for an
    // unrecognised type instead of throwing.
    if (value == null)
      return UNDEFINED;
    if (type == ExprValueType.NUMBER)
      return new ExprValue((BigDecimal)value);
    else if (type == ExprValueType.STRING)
      return new ExprValue((String)value);
    else
      throw new IllegalArgumentException("type " + type + " is unknown");
  }

  public static ExprValue error(int errorCode) {
    // Code 0 is rejected because 0 marks the absence of an error; error(0) would otherwise equal
    // UNDEFINED.
    if (errorCode == 0)
      throw new IllegalArgumentException("errorCode cannot be 0");
    return new ExprValue(null, errorCode);
  }

  public boolean isUndefined() {
    return myValue == null && myErrorCode == 0;
  }

  public boolean isError() {
    return myErrorCode != 0;
  }

  public int getErrorCode() {
    return myErrorCode;
  }

  public boolean isValuePresent() {
    return myValue != null;
  }
  
  public boolean isString() {
    return myValue instanceof String;
  }

  public boolean isNumber() {
    return myValue instanceof BigDecimal;
  }

  @NotNull
  public BigDecimal getNumber() {
    if (!isNumber())
      throw new IllegalStateException("not a number");
    assert myValue != null;
    return (BigDecimal) myValue;
  }

  @NotNull
  public String getString() {
    if (!isString())
      throw new IllegalStateException("not a string");
    assert myValue != null;
    return (String) myValue;
  }

  @Nullable
  public Object getValue() {
    return myValue;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    toString(sb);
    return sb.toString();
  }

  public void toString(StringBuilder sb) {
    if (isUndefined())
      sb.append("undefined");
    else if (isError())
      sb.append("error(").append(myErrorCode).append(')');
    else if (isString()) {
      // Backslashes are escaped before quotes so that the backslash added for a quote is not
      // doubled; for example a"b\ prints as "a\"b\\".
      sb.append('"').append(getString().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
    } else if (isNumber())
      sb.append(getNumber().stripTrailingZeros().toPlainString());
    else {
      assert false : myValue;
      sb.append(myValue);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ExprValue exprValue = (ExprValue) o;
    // BigDecimal.equals counts scale, so the numbers 1.0 and 1 are unequal values here, unlike the
    // compareTo test in isFalsy.
    return myErrorCode == exprValue.myErrorCode &&
      Objects.equals(myValue, exprValue.myValue);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myValue, myErrorCode);
  }


  public boolean isFalsy() {
    // Undefined and error values have no payload, so both count as falsy.
    if (!isValuePresent())
      return true;
    if (isString() && getString().trim().isEmpty())
      return true;
    // compareTo ignores scale, so 0, 0.0 and 0.00 are all falsy.
    if (isNumber() && getNumber().compareTo(BigDecimal.ZERO) == 0)
      return true;
    return false;
  }

  public boolean isTruthy() {
    return !isFalsy();
  }

  @Nullable
  public BigDecimal toNumberValue() {
    if (isNumber())
      return getNumber();
    else if (isString())
      return ExprExecutorUtil.convertStringToNumber(getString());
    else
      return null;
  }

  @Nullable
  public String toStringValue() {
    if (isString())
      return getString();
    else if (isNumber())
      return getNumber().stripTrailingZeros().toPlainString();
    else
      return null;
  }

  @Nullable
  public <T> T toTypedValue(ExprValueType<T> type) {
    // The type is matched by identity against the two known constants; any other type throws.
    if (type == ExprValueType.NUMBER)
      //noinspection unchecked
      return (T) toNumberValue();
    else if (type == ExprValueType.STRING)
      //noinspection unchecked
      return (T) toStringValue();
    else
      throw new IllegalArgumentException("type " + type + " is unknown");
  }


  @NotNull
  public static ExprValue of(@Nullable BigDecimal value) {
    return value == null ? UNDEFINED : new ExprValue(value);
  }

  @NotNull
  public static ExprValue of(@Nullable String value) {
    return value == null ? UNDEFINED : new ExprValue(value);
  }

  public static ExprValue of(@Nullable Long value) {
    // The long is rounded according to ExprExecutorUtil.MATH_CONTEXT, as is the double below.
    return value == null ? UNDEFINED : new ExprValue(new BigDecimal(value, ExprExecutorUtil.MATH_CONTEXT));
  }

  public static ExprValue of(@Nullable Double value) {
    if (value == null)
      return UNDEFINED;
    // BigDecimal cannot hold NaN or infinity, so those values become ARITHMETIC_ERROR instead of
    // reaching the constructor.
    if (Double.isInfinite(value) || Double.isNaN(value))
      return ARITHMETIC_ERROR;
    return new ExprValue(new BigDecimal(value, ExprExecutorUtil.MATH_CONTEXT));
  }

  public static ExprValue of(@Nullable Boolean value) {
    return value == null ? UNDEFINED : (value ? TRUE : FALSE);
  }

}
