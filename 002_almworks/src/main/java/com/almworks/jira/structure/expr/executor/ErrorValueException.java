/*
 * Unchecked exception that carries an error value out of evaluation so callers can turn it back
 * into a value.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.value.SpecialExprValue;

public class ErrorValueException extends RuntimeException {
  private final SpecialExprValue myErrorValue;

  public ErrorValueException(SpecialExprValue errorValue) {
    // Only error values are accepted, and this is checked only when assertions are enabled.
    assert errorValue != null && errorValue.isError() : errorValue;
    myErrorValue = errorValue;
  }

  public SpecialExprValue getErrorValue() {
    return myErrorValue;
  }

  @Override
  public synchronized Throwable fillInStackTrace() {
    return this;
  }
}
