package com.almworks.jira.structure.util.functions;

/**
 * A consumer that may throw a checked exception E.
 */
@FunctionalInterface
public interface ConsumerE<T, E extends Exception> {
  /**
   * Lets a throwing lambda be passed without wrapping its checked exception.
   */
  void accept(T t) throws E;
}
