package com.almworks.jira.structure.api.util;

import org.jetbrains.annotations.Nullable;

/**
 * A mutable holder of one value, for lambdas that set a result.
 */
public class Ref<T> {
  public T value;

  public Ref() {
  }

  public Ref(@Nullable T value) {
    this.value = value;
  }

  @Nullable
  public T get() {
    return value;
  }

  public void set(@Nullable T value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
