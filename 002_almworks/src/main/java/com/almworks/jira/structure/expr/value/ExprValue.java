package com.almworks.jira.structure.expr.value;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.expr.executor.ExprExecutorUtil;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A value of a formula: a number, a string, an array, a struct, a lambda, an item (entity), an
 * error or undefined. Values are immutable.
 */
public abstract class ExprValue {
  public abstract <T> T accept(ExprValueVisitor<T> visitor);

  public boolean isUndefined() {
    return false;
  }

  public boolean isError() {
    return false;
  }

  public abstract boolean isFalsy();

  /**
   * Subclasses define only falsiness; truthiness is always its negation.
   */
  public boolean isTruthy() {
    return !isFalsy();
  }

  /**
   * A scalar value stands for a one-element array.
   */
  @NotNull
  public List<ExprValue> toArrayValue() {
    // Arrays override this to return their own elements.
    return Collections.singletonList(this);
  }

  /**
   * Flattens nested arrays and drops undefined and errors.
   */
  public Stream<ExprValue> recursiveFlattenAndCompact() {
    // A scalar gives itself; arrays override this to flatten their elements.
    return Stream.of(this);
  }

  /**
   * Null when the value has no numeric reading.
   */
  @Nullable
  public BigDecimal toNumberValue() {
    return null;
  }

  /**
   * Null when the value is not a number or a string.
   */
  @Nullable
  public String toStringValue() {
    return null;
  }

  @Override
  public String toString() {
    return new ToDebugStringVisitor(new StringBuilder()).visit(this);
  }

  @NotNull
  public static ExprValue undefined() {
    return SpecialExprValue.UNDEFINED;
  }

  @NotNull
  public static ExprValue of(@Nullable BigDecimal value) {
    // Null becomes undefined in every overload here that takes an object.
    return value == null ? SpecialExprValue.UNDEFINED : new NumberExprValue(value);
  }

  /**
   * Longs and doubles are rounded to the executor's math context; infinity and NaN give an
   * arithmetic error.
   */
  @NotNull
  public static ExprValue of(@Nullable Number value) {
    if (value == null) return SpecialExprValue.UNDEFINED;
    if (value instanceof BigDecimal) return of((BigDecimal) value);
    // Floats are widened to double so they pass through the same infinity and NaN check.
    if (value instanceof Double || value instanceof Float) return of(value.doubleValue());
    // Any other Number, such as Integer or BigInteger, is read through longValue; a BigInteger
    // beyond the long range keeps only its low 64 bits.
    return of(value.longValue());
  }

  @NotNull
  public static ExprValue of(long value) {
    // The long is rounded to MATH_CONTEXT, so digits beyond its precision are lost.
    return new NumberExprValue(new BigDecimal(value, ExprExecutorUtil.MATH_CONTEXT));
  }

  @NotNull
  public static ExprValue of(double value) {
    // Infinity and NaN have no BigDecimal form, so they give the arithmetic error value instead of
    // an exception.
    if (Double.isInfinite(value) || Double.isNaN(value)) return SpecialExprValue.ARITHMETIC_ERROR;
    return new NumberExprValue(new BigDecimal(value, ExprExecutorUtil.MATH_CONTEXT));
  }

  @NotNull
  public static ExprValue of(boolean value) {
    // Booleans map to the shared TRUE and FALSE numbers.
    return value ? NumberExprValue.TRUE : NumberExprValue.FALSE;
  }

  @NotNull
  public static ExprValue of(@Nullable String value) {
    return value == null ? SpecialExprValue.UNDEFINED : new StringExprValue(value);
  }

  @NotNull
  public static ExprValue of(@Nullable ItemIdentity value) {
    return value == null ? SpecialExprValue.UNDEFINED : EntityExprValue.of(value);
  }
}
