/*
 * Four tags for how a number value is formatted: number, duration, date-time or boolean.
 */
package com.almworks.jira.structure.expr.executor;

public enum ExprNumberValueFormat {
  NUMBER, DURATION, DATETIME, BOOLEAN
}
