package com.almworks.jira.structure.util;

/**
 * Non-thread-safe mutable box for an object.
 */
public class ObjectRef<T> {
  /**
   * Lets a lambda or callee write an object that the caller then reads.
   */
  public T value;
}
