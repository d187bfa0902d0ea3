/*
 * A one-shot future completed by set() or setLoadingProblem(), whose readers wait on a latch
 * shared with sibling futures. A null latch field means done. A reader that finds the future unset
 * waits for the whole latch to be released, even if this value is set meanwhile.
 */
package com.almworks.structure.commons.platform.bulkload;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Very simple and lightweight implementation of the Future. Intended for wrapping a holder object and allowing a
 * thread to wait for its completion. Not intended for full-fledged Future functionality like casting exceptions
 * or canceling.
 */
class OwnedSimpleFuture<T> implements Future<T> {
  @Nullable
  private volatile T myValue;
  @Nullable
  private volatile Exception myProblem;
  @Nullable
  private volatile CountDownLatch myLatch;

  public OwnedSimpleFuture(@NotNull CountDownLatch latch) {
    myLatch = latch;
  }

  @Override
  public T get() throws InterruptedException, ExecutionException {
    // Read once into a local so the null check and the await use the same latch.
    CountDownLatch latch = myLatch;
    if (latch != null) {
      latch.await();
    }
    return getValue();
  }

  @Override
  public T get(long timeout, @NotNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
    CountDownLatch latch = myLatch;
    if (latch != null) {
      if (!latch.await(timeout, TimeUnit.MILLISECONDS)) {
        throw new TimeoutException("timeout " + timeout + "ms waiting for value");
      }
    }
    return getValue();
  }

  @Override
  public boolean cancel(boolean mayInterruptIfRunning) {
    return false;
  }

  @Override
  public boolean isCancelled() {
    return false;
  }

  @Override
  public boolean isDone() {
    return myLatch == null;
  }

  private T getValue() throws ExecutionException {
    Exception problem = myProblem;
    if (problem != null) {
      // A stored problem wins over the value and is rethrown wrapped in ExecutionException.
      throw new ExecutionException(problem);
    }
    return myValue;
  }

  public void set(@NotNull T value) {
    assert myProblem == null: myProblem + " " + value;
    // Recorded as a problem, so set(null) makes get() throw rather than return null.
    if (value == null) {
      setLoadingProblem(new RuntimeException("null value provided"));
    } else {
      // Written before done() clears the latch; both fields are volatile, so a reader that sees
      // the cleared latch also sees the value.
      myValue = value;
      done();
    }
  }

  public void setLoadingProblem(@NotNull Exception problem) {
    assert myValue == null: myValue + " " + problem;
    myProblem = problem;
    done();
  }

  public void done() {
    // Dropping the latch reference is what marks this future done; threads already blocked on it
    // wait until its owner counts it down.
    myLatch = null;
  }

}
