package com.almworks.jira.structure.util.functions;

/**
 * A function of four arguments.
 */
@FunctionalInterface
public interface QuadFunction<A, B, C, D, R> {
  /**
   * java.util.function interfaces stop at two arguments; this takes four.
   */
  R apply(A a, B b, C c, D d);
}
