package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ArrayExprValue;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.math.BigDecimal;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A function of any number of numbers; arrays among the arguments give their elements. A value that is not a number
 * is an error unless it is empty (undefined, ""), which counts as the default, or is left out when there is none.
 */
class NumberVarargsFunction implements ExprFunction {
  /**
   * When this is null, empty values are left out instead of being counted as a number.
   */
  @Nullable
  private final BigDecimal myDefaultArgumentValue;
  private final Function<Stream<BigDecimal>, ExprValue> myFunction;

  NumberVarargsFunction(@Nullable BigDecimal defaultArgumentValue, Function<Stream<BigDecimal>, ExprValue> function) {
    myDefaultArgumentValue = defaultArgumentValue;
    myFunction = function;
  }

  /**
   * Folds the numbers with the operation; no numbers give undefined.
   */
  static NumberVarargsFunction reducing(@Nullable BigDecimal defaultArgumentValue, BinaryOperator<BigDecimal> operation) {
    // With no numbers, reduce gives an empty Optional, so the result is undefined rather than the
    // operation's identity.
    return new NumberVarargsFunction(defaultArgumentValue, s -> s.reduce(operation).map(ExprValue::of).orElse(ExprValue.undefined()));
  }

  @Override
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    Stream<ExprValue> values = arguments.stream()
      .flatMap(v -> v instanceof ArrayExprValue ? v.recursiveFlattenAndCompact() : Stream.of(v));
    return myFunction.apply(ExprExecutorUtil.asNumberStream(values, (ExprFunctionSupport) arguments, myDefaultArgumentValue));
  }
}
