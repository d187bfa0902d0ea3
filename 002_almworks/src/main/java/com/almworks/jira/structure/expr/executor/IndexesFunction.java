/*
 * Builds an array of indexes for the given array, from 0 to its size minus 1.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ArrayExprValue;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Returns a sequential array of non-negative integers of the given array's length.
 */
public class IndexesFunction implements ExprFunction {
    @Override
    @Nullable
    public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
        arguments.require(1);
        int size = arguments.getArray(0).size();
        // An empty array gives an empty list, so SequenceList is never asked for the range 0 to
        // -1. Size 3 gives 0, 1, 2.
        List<ExprValue> indexes = size != 0 ? new SequenceList(0, size - 1) : Collections.emptyList();
        return ArrayExprValue.wrap(indexes);
    }
}
