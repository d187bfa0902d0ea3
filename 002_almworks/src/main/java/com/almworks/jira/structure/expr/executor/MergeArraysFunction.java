package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ArrayExprValue;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * merge_arrays(a, b, ...): the elements of all arrays, one after another (a single value counts as an array of
 * one, undefined as an empty one).
 */
class MergeArraysFunction implements ExprFunction {
  @Override
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    // This flattens one level only, so an array inside an argument array stays a single element.
    // With no arguments the result is an empty array.
    return ArrayExprValue.wrap(arguments.stream().flatMap(v -> v.toArrayValue().stream()).collect(Collectors.toList()));
  }
}
