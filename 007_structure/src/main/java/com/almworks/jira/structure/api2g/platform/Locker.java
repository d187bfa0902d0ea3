package com.almworks.jira.structure.api2g.platform;

import com.almworks.jira.structure.util.CallableE;

import org.jetbrains.annotations.Nullable;

/**
 * Provides native locking services <i>synchronized by the argument</i>. Two threads can not execute the
 * <code>withLock</code> blocks synchronized with equal objects (or with equal objects' identities) at the same time.
 */
public interface Locker<T> {
  /**
   * Executes the specified code synchronized with the given key object (or its identity). Only one thread can
   * execute the code synchronized with the key object.
   *
   * @param key the object (its identity) on which the code block is synchronized; null is allowed
   * @param lockTimeout how long to wait until lock is acquired
   * @param body  the code to execute
   */
  <R, E extends Exception> R withLock(@Nullable T key, long lockTimeout, CallableE<R, E> body) throws E, StructureLockingException;

  <R, E extends Exception> R withLock(@Nullable T key, CallableE<R, E> body) throws E, StructureLockingException;
}
