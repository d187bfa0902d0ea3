/*
 * Picks an element by zero-based index. When chained over a stream it skips to that element; as a
 * plain call it reads the element at the index in the array in argument 0. A negative or
 * out-of-range index gives UNDEFINED rather than an error.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprChainableFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.List;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GetFunction implements ExprChainableFunction {
  @Override
  public ExprValue reduce(Stream<ExprValue> values, ExprFunctionArguments functionArguments) {
    functionArguments.require(1);
    int idx = functionArguments.getInt(0);
    // The negative case is checked first because Stream.skip throws on a negative count.
    if (idx < 0) {
      return ExprValue.undefined();
    } else {
      return values.skip(idx).findFirst().orElse(ExprValue.undefined());
    }
  }

  @Nullable
  @Override
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    arguments.require(2);
    List<ExprValue> arr = arguments.getArray(0);
    int idx = arguments.getInt(1);
    // For example, with a three-element array, index 2 returns the last element and index 3
    // returns UNDEFINED.
    return (idx >= 0 && idx < arr.size()) ? arr.get(idx) : ExprValue.undefined();
  }
}
