/*
 * Calls load() once on the first get(), using double-checked locking, then keeps and returns that
 * value. myLoaded is volatile and set after myValue, so getIfPresent returns null until loading
 * has finished.
 */
package com.almworks.jira.structure.util;

import com.google.common.base.Supplier;

/**
 * Lazily acquired but strong reference to a single value. Never collected.
 */
public abstract class StrongLazyReference<T> implements Supplier<T> {
  private volatile boolean myLoaded;
  private T myValue;

  @Override
  public final T get() {
    if (!myLoaded) {
      synchronized (this) {
        if (!myLoaded) {
          myValue = load();
          myLoaded = true;
        }
      }
    }
    return myValue;
  }

  public final T getIfPresent() {
    return myLoaded ? myValue : null;
  }

  protected abstract T load();
}
