package com.almworks.jira.structure.api.util;

import org.jetbrains.annotations.Nullable;

/**
 * A mutable holder of one value, for lambdas that set a result.
 */
public class Ref<T> {
  @Nullable
  private T myValue;

  public Ref() {
  }

  public Ref(@Nullable T value) {
    myValue = value;
  }

  @Nullable
  public T get() {
    return myValue;
  }

  public void set(@Nullable T value) {
    myValue = value;
  }

  @Override
  public String toString() {
    return String.valueOf(myValue);
  }
}
