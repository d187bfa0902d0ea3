package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.expr.value.ExprValue;

/**
 * Represents context where structure expressions' variable values reside.
 * A variable is a name in expression that references a value set beyond the scope of current expression.
 */
@FunctionalInterface
public interface ExprValueContext {
  /**
   * Queries the value associated with given name. If no value is associated with this name, return value can indicate it in two ways:
   * return value can either be {@linkplain com.almworks.jira.structure.expr.value.SpecialExprValue special}
   * {@linkplain com.almworks.jira.structure.expr.value.SpecialExprValue#UNDEFINED undefined value} to indicate that variable is declared with undefined value;
   * or this method should return null to indicate that no variable with that name is declared in this context at all.
   * @param name name of variable to query
   * @return value associated with a name or null if no value is associated with given name in this context
   */
  ExprValue getExprValue(String name);
}
