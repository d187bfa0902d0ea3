/*
 * Pairs a conversion from ExprValue to a Java type with the reverse wrapping, so generic functions
 * can work on plain values and turn their results back into ExprValues. NUMBER (BigDecimal) and
 * STRING are the only instances, because the constructor is private.
 */
package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.expr.value.ExprValue;

import java.math.BigDecimal;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExprValueType<T> {

  public static final ExprValueType<BigDecimal> NUMBER = new ExprValueType<>(
    ExprValue::toNumberValue, ExprValue::of);

  public static final ExprValueType<String> STRING = new ExprValueType<>(
    ExprValue::toStringValue, ExprValue::of);

  private final Function<ExprValue, T> myExtractorFunction;

  private final Function<T, ExprValue> myWrapperFunction;

  private ExprValueType(Function<ExprValue, T> extractorFunction, Function<T, ExprValue> wrapperFunction) {
    myExtractorFunction = extractorFunction;
    myWrapperFunction = wrapperFunction;
  }

  /**
   * Returns whatever the extractor yields; functions in this package treat null as an argument
   * that did not convert.
   */
  @Nullable
  public T toTypedValue(@NotNull ExprValue exprValue) {
    return myExtractorFunction.apply(exprValue);
  }

  /**
   * typedValue may be null, for example when AccumulatingFunction skipped every argument; the
   * result then depends on ExprValue.of.
   */
  public ExprValue toExprValue(@Nullable T typedValue) {
    return myWrapperFunction.apply(typedValue);
  }

}
