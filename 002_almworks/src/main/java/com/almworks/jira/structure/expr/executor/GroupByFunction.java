/*
 * Groups the stream's elements by the key that the lambda in argument 0 returns for each one. The
 * result is an array of structs, each with "group" set to the key and "elements" set to an array
 * of the elements that share that key.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprChainableFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ArrayExprValue;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.StructExprValue;
import com.google.common.collect.ImmutableMap;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class GroupByFunction implements ExprChainableFunction {
  @Override
  public ExprValue reduce(Stream<ExprValue> values, ExprFunctionArguments args) {
    args.require(1);
    args.requireLambda(0);

    // LinkedHashMap keeps groups in the order their keys first appear, and each group keeps
    // element order. For example, keys a, b, a for x, y, z give [{group: a, elements: [x, z]},
    // {group: b, elements: [y]}]. Keys are matched by ExprValue equals and hashCode.
    Map<ExprValue, ExprValue> map = values.collect(
        Collectors.groupingBy(
            elem -> args.executeLambda(0, elem),
            LinkedHashMap::new,
            Collectors.collectingAndThen(
                Collectors.toList(),
                ArrayExprValue::wrap
            )
        )
    );

    List<ExprValue> resultList = map.entrySet().stream()
        .map(entry -> StructExprValue.wrap(ImmutableMap.of(
            "group", entry.getKey(),
            "elements", entry.getValue()
        )))
        .collect(Collectors.toList());

    return ArrayExprValue.wrap(resultList);
  }

  @Override
  public boolean isConsumingImplicitLambda(int parameterIndex) {
    return parameterIndex == 1;
  }
}
