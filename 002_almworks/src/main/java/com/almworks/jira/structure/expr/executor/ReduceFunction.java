package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprChainableFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import java.util.stream.Stream;

/**
 * Folds the stream left to right, passing the accumulated value and the next element to the lambda
 * in argument 0. For [1,2,3] and an adding lambda the result is (1+2)+3. An empty stream gives
 * undefined, and a single element comes back without the lambda being called.
 */
public class ReduceFunction implements ExprChainableFunction {
    @Override
    public ExprValue reduce(Stream<ExprValue> stream, ExprFunctionArguments arguments) {
        arguments.require(1);
        arguments.requireLambda(0);
        return stream.reduce((e1, e2) -> arguments.executeLambda(0, e1, e2)).orElse(SpecialExprValue.UNDEFINED);
    }

    @Override
    public boolean isConsumingImplicitLambda(int parameterIndex) {
        return parameterIndex == 1;
    }
}
