/*
 * Gives access to the ExprFunctionServices tied to a function call's arguments.
 */
package com.almworks.jira.structure.expr.executor;

public interface ExprFunctionArgumentsInternal {
  ExprFunctionServices services();
}
