/*
 * Splits the first argument's string form by a separator chosen from the second argument and
 * returns the pieces as an array value. The match strategy supplies both the pattern and whether
 * the pieces are cleaned up afterwards.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ArrayExprValue;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SplitFunction implements ExprFunction {

  @Override
  public @Nullable ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    arguments.require(2);
    String target = arguments.getStringRepresentation(0);
    if (target == null) return ArrayExprValue.wrap(Collections.emptyList()); // return empty array for null/undefined
    ExprExecutorUtil.StringMatchStrategy strategy = ExprExecutorUtil.getMatchStrategy(arguments.getString(1));
    // A separator spec that yields no match strategy produces an error value rather than an
    // exception.
    if(strategy == null) {
      return SpecialExprValue.INVALID_VALUE_ERROR;
    }
    String[] parts = strategy.getPattern().split(target);
    Stream<String> stream = Arrays.stream(parts);
    // Non-regex separators trim each piece and drop blank ones, so "a, ,b" split on "," gives
    // ["a","b"]; a user regex keeps the pieces exactly as the split returned them.
    if (!strategy.isUserProvidedRegex()) {
      stream = stream.map(String::trim).filter(s -> !s.isEmpty());
    }
    List<ExprValue> results = stream
      .map(ExprValue::of)
      .collect(Collectors.toList());
    return ArrayExprValue.wrap(results);
  }
}
