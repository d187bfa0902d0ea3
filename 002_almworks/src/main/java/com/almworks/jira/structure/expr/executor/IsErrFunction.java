/*
 * Returns true when evaluating the first argument raises an error, optionally only for a given
 * error code.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.NumberExprValue;

import org.jetbrains.annotations.NotNull;

/**
 * Checks whether the argument is an error, optionally with the given error code.
 */
public class IsErrFunction implements ExprFunction {

    @Override
    @NotNull
    public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
        arguments.require(1, 2);
        // The default code 0 means any error counts.
        int errorCode = arguments.getIntWithDefault(1, 0);
        try {
            // Fetching the argument is what evaluates it and raises the error; the value itself is
            // discarded.
            arguments.get(0);
            return NumberExprValue.FALSE;
        } catch (ErrorValueException e) {
            return ExprValue.of(errorCode == 0 || e.getErrorValue().getErrorCode() == errorCode);
        }
    }
}
