package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ArrayExprValue;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * A function of one value: f(value, trailing parameters...). The trailing parameters are read once;
 * an array value has the function applied to each of its elements.
 *
 * @param <P> what the trailing parameters are read into
 */
public abstract class MonadicFunction<P> implements ExprFunction {
  public abstract P extractTrailingParameters(ExprFunctionArguments arguments);

  public abstract ExprValue applyToSingleValue(ExprValue value, P parameter, ExprFunctionSupport functionSupport);

  @Override
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    arguments.requireMinimum(1);
    ExprValue value = arguments.get(0);
    // The trailing parameters are read once, from index 1 on, and the same result is shared by
    // every element.
    P parameter = extractTrailingParameters(arguments.shift(1));
    // The cast requires the arguments object to also implement ExprFunctionSupport.
    ExprFunctionSupport support = (ExprFunctionSupport) arguments;
    // Only a top-level array is mapped. Its elements are passed to applyToSingleValue as they are,
    // even when they are arrays themselves.
    if (value instanceof ArrayExprValue) {
      return ArrayExprValue.wrap(value.toArrayValue().stream()
        .map(element -> applyToSingleValue(element, parameter, support))
        .collect(Collectors.toList()));
    }
    return applyToSingleValue(value, parameter, support);
  }
}
