package com.almworks.jira.structure.util.functions;

/**
 * A two-argument function that may throw a checked exception E.
 */
@FunctionalInterface
public interface BiFunctionE<T, U, R, E extends Exception> {
  /**
   * Lets lambdas that throw checked exceptions be passed without wrapping.
   */
  R apply(T t, U u) throws E;
}
