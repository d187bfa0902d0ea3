package com.almworks.jira.structure.api.util;

/**
 * Function of three arguments, the three-argument partner of {@link La} and {@link La2}.
 */
public abstract class La3<A, B, C, R> {
  /**
   * Unlike La2, this implements no java.util.function interface, so callers invoke la directly.
   */
  public abstract R la(A a, B b, C c);
}
