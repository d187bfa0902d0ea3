/*
 * Slices an array by start and optional end index, either as a stream stage using skip and limit
 * or as a direct array function using subList. Start is clamped to 0 and end defaults to
 * Integer.MAX_VALUE. A null start returns the input unchanged.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.ExprIntermediateFunction;
import com.almworks.jira.structure.expr.value.ArrayExprValue;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.almworks.jira.structure.expr.executor.ExprExecutorUtil.requireInt;

public class SubarrayFunction implements ExprIntermediateFunction {
  /**
   * Default end index; kept as a BigDecimal so it goes through requireInt like a user-supplied
   * end.
   */
  private static final BigDecimal MAX_VALUE = new BigDecimal(Integer.MAX_VALUE);

  @Override
  public Stream<ExprValue> apply(Stream<ExprValue> stream, ExprFunctionArguments arguments) {
    arguments.require(1, 2);
    BigDecimal startIndex = arguments.getNumber(0);
    if (startIndex == null) {
      return stream;
    }
    BigDecimal endIndex = arguments.getNumberWithDefault(1, MAX_VALUE);
    int from = Math.max(0, requireInt(startIndex));
    // The limit is end minus start, clamped to 0; start 2 and end 5 skip two elements and keep
    // three, while an end at or before the start keeps none.
    int limit = Math.max(0, requireInt(endIndex) - from);
    return stream.skip(from).limit(limit);
  }

  @Override
  public @Nullable ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    arguments.require(2, 3);
    List<ExprValue> values = arguments.getArray(0);
    BigDecimal startIndex = arguments.getNumber(1);
    if (startIndex == null) {
      return ArrayExprValue.wrap(values);
    }
    BigDecimal endIndex = arguments.getNumberWithDefault(2, MAX_VALUE);
    int from = Math.max(0, requireInt(startIndex));
    // A start at or past the size returns an empty array before subList could be given an
    // out-of-range start.
    if (from >= values.size()) {
      return ArrayExprValue.wrap(Collections.emptyList());
    }
    // The end is clamped between the start and the size; for four elements, start 1 and end 10
    // give subList(1, 4).
    int to = Math.max(from, Math.min(values.size(), requireInt(endIndex)));
    return ArrayExprValue.wrap(values.subList(from, to));
  }
}
