package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprFunctionArguments;

/**
 * Base for monadic functions that take no trailing arguments: it requires zero of them and returns
 * null as the Void parameter.
 */
public abstract class SingleParameterMonadicFunction extends MonadicFunction<Void> {
    @Override
    public Void extractTrailingParameters(ExprFunctionArguments arguments) {
        arguments.require(0);
        return null;
    }
}
