/*
 * Reduces a stream of values to their standard deviation, either sample-based (dividing by n-1) or
 * population-based (dividing by n). The two factory methods differ only in the denominator
 * function. reduce accepts no explicit arguments and delegates to reduce0, which collects the
 * numbers, computes the mean and variance in BigDecimal, and takes the square root in double.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprChainableFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.IntUnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class StandardDeviationFunction implements ExprChainableFunction {
  /**
   * Maps the population size to the divisor used for the variance.
   */
  private final IntUnaryOperator myDenominator;

  private StandardDeviationFunction(IntUnaryOperator denominator) {
    myDenominator = denominator;
  }

  @Override
  public ExprValue reduce(Stream<ExprValue> stream, ExprFunctionArguments arguments) {
    arguments.require(0);
    return reduce0(stream, (ExprFunctionSupport) arguments);
  }

  private ExprValue reduce0(Stream<ExprValue> stream, ExprFunctionSupport args) {
    List<BigDecimal> population = ExprExecutorUtil.asNumberStream(stream, args, null).collect(Collectors.toList());
    int denominator = myDenominator.applyAsInt(population.size());
    // This guards every degenerate size: an empty population gives 0 (or -1 for samples), and a
    // one-value sample gives 0. Each of these returns undefined, so the mean never divides by
    // zero.
    if (denominator < 1) {
      return ExprValue.undefined();
    }
    BigDecimal sum = population.stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
    BigDecimal mean = sum.divide(BigDecimal.valueOf(population.size()), ExprExecutorUtil.MATH_CONTEXT);
    BigDecimal variance = population.stream()
      .reduce(BigDecimal.ZERO, (res, x) -> res.add(x.subtract(mean).pow(2)))
      .divide(BigDecimal.valueOf(denominator), ExprExecutorUtil.MATH_CONTEXT);
    // Example with population-based divisor: for 2,4,4,4,5,5,7,9 the mean is 5, squared deviations
    // sum to 32, variance is 32/8 = 4, and the result is 2.
    return ExprValue.of(Math.sqrt(variance.doubleValue()));
  }

  static StandardDeviationFunction sampleBased() {
    return new StandardDeviationFunction(pop -> pop - 1);
  }

  static StandardDeviationFunction entirePopulationBased() {
    return new StandardDeviationFunction(pop -> pop);
  }
}
