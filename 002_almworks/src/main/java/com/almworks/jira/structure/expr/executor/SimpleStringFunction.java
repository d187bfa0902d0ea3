/*
 * Wraps a string-to-value function as a one-argument expression function. The argument's string
 * representation is passed to that function, and a null representation gives undefined without
 * calling it.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SimpleStringFunction implements ExprFunction {
    private final Function<String, ExprValue> myFunction;

    public SimpleStringFunction(Function<String, ExprValue> function) {
        myFunction = function;
    }

    @Override
    @Nullable
    public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
        arguments.require(1);
        String value = arguments.getStringRepresentation(0);
        if (value == null) {
            return SpecialExprValue.UNDEFINED;
        } else {
            return myFunction.apply(value);
        }
    }
}
