package com.almworks.jira.structure.util.functions;

/**
 * A function that may throw a checked exception E.
 */
@FunctionalInterface
public interface FunctionE<T, R, E extends Exception> {
  /**
   * Lets a throwing lambda be passed without wrapping its checked exception.
   */
  R apply(T t) throws E;
}
