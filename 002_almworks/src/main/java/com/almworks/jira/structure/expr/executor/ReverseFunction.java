/*
 * Reverses an array argument; any other value, a string included, is returned unchanged.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ArrayExprValue;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.google.common.collect.Lists;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReverseFunction implements ExprFunction {
    @Override
    @Nullable
    public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
        arguments.require(1);

        ExprValue value = arguments.get(0);
        if (value instanceof ArrayExprValue) {
            // Lists.reverse gives a reversed view of the list from toArrayValue, built without
            // copying its elements.
            return ArrayExprValue.wrap(Lists.reverse(value.toArrayValue()));
        }

        return value;
    }
}
