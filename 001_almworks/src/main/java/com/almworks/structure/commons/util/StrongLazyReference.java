/*
 * Caches the result of the abstract load step on the first get call. Double-checked locking makes
 * concurrent first callers share a single load.
 */
package com.almworks.structure.commons.util;

import java.util.function.Supplier;

public abstract class StrongLazyReference<T> implements Supplier<T> {
  private volatile boolean myLoaded;
  private T myValue;

  @Override
  public final T get() {
    if (!myLoaded) {
      synchronized (this) {
        if (!myLoaded) {
          myValue = load();
          // Set after myValue so the volatile write publishes it; a null result still counts as
          // loaded, and a throwing load leaves it unset.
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

  public static <S> StrongLazyReference<S> create(final Supplier<S> supplier) {
    return new StrongLazyReference<S>() {
      @Override
      protected S load() {
        return supplier.get();
      }
    };
  }
}
