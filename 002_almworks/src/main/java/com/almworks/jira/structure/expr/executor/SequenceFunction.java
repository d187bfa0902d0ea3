/*
 * Builds an array of the integers from argument 0 to argument 1, both ends included, counting down
 * when the first is larger. SequenceList computes each element on access instead of storing them.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ArrayExprValue;
import com.almworks.jira.structure.expr.value.ExprValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SequenceFunction implements ExprFunction {
    @Override
    @Nullable
    public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
        arguments.require(2);
        int from = arguments.getInt(0);
        int to = arguments.getInt(1);
        return ArrayExprValue.wrap(new SequenceList(from, to));
    }
}
