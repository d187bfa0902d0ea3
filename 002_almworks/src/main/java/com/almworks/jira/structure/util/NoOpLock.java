package com.almworks.jira.structure.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import org.jetbrains.annotations.NotNull;

/**
 * A lock that never blocks: for code paths that take a lock only in some cases.
 */
public final class NoOpLock implements Lock {
  public static final NoOpLock INSTANCE = new NoOpLock();

  private NoOpLock() {
  }

  @Override
  public void lock() {
  }

  /**
   * Never throws InterruptedException, even for an already interrupted thread.
   */
  @Override
  public void lockInterruptibly() {
  }

  @Override
  public boolean tryLock() {
    return true;
  }

  @Override
  public boolean tryLock(long time, @NotNull TimeUnit unit) {
    return true;
  }

  /**
   * Needs no matching lock() call.
   */
  @Override
  public void unlock() {
  }

  /**
   * Code that waits on a condition cannot use this lock.
   */
  @NotNull
  @Override
  public Condition newCondition() {
    throw new UnsupportedOperationException();
  }
}
