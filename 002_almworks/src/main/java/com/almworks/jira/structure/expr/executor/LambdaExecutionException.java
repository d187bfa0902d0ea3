package com.almworks.jira.structure.expr.executor;

/**
 * Wraps what a lambda threw while a function ran it, with the name of that function, so the error
 * is reported under the function where it happened.
 */
public class LambdaExecutionException extends RuntimeException {
  private final String myFunctionName;

  /**
   * The cause is kept as it is, and only the function name is added.
   */
  public LambdaExecutionException(Throwable cause, String functionName) {
    super(cause);
    myFunctionName = functionName;
  }

  public String getFunctionName() {
    return myFunctionName;
  }
}
