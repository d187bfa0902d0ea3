package com.almworks.jira.structure.util;

/**
 * A function of three arguments.
 */
@FunctionalInterface
public interface TriFunction<A, B, C, R> {
  /**
   * java.util.function interfaces stop at two arguments; this takes three.
   */
  R apply(A a, B b, C c);
}
