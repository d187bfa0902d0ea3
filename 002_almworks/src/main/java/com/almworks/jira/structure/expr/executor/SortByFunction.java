/*
 * Sorts stream elements by the key that the lambda in argument 0 computes for each element,
 * leaving the elements themselves unchanged. Each element is wrapped together with the
 * ComparableTuple order of its key, sorted with TotalOrder.COMPARATOR and then unwrapped.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.api.util.ComparableTuple;
import com.almworks.jira.structure.api.util.TotalOrder;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.ExprIntermediateFunction;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.stream.Stream;

public class SortByFunction implements ExprIntermediateFunction {
    @Override
    public Stream<ExprValue> apply(Stream<ExprValue> stream, ExprFunctionArguments arguments) {
        arguments.require(1);
        arguments.requireLambda(0);

        // Uses the collator from ExprEqualityComparer, so string keys are ordered with the
        // collator used for equality.
        TotalOrder<ExprValue> totalOrder = TotalOrder.withCollator(ExprEqualityComparer.getCollator());

        // The lambda runs once per element rather than once per comparison. Stream.sorted is
        // stable for ordered streams, so elements with equal keys keep their input order.
        return stream.map(e -> {
            ExprValue mapped = arguments.executeLambda(0, e);
            ComparableTuple order = ((ExprFunctionSupport) arguments).getOrderInternal(mapped);
            return totalOrder.wrap(order, e);
        }).sorted(TotalOrder.COMPARATOR)
        .map(TotalOrder.PayloadWrapper::getPayload);
    }

    @Override
    public boolean isConsumingImplicitLambda(int parameterIndex) {
        return parameterIndex == 1;
    }
}
