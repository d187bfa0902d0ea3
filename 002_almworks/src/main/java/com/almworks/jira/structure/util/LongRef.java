package com.almworks.jira.structure.util;

/**
 * Non-thread-safe mutable box for a long value.
 */
public class LongRef {
  /**
   * Lets a lambda or callee write a long that the caller then reads.
   */
  public long value;
}
