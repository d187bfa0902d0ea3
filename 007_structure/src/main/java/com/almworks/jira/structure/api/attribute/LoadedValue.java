package com.almworks.jira.structure.api.attribute;

import org.jetbrains.annotations.NotNull;

/**
 * An attribute value as it was loaded, and whether it may be out of date by now.
 */
public interface LoadedValue<T> {
  @NotNull
  AttributeValue<T> getValue();

  /** True if the value was loaded before a change that may affect it, and is being (or will be) reloaded. */
  boolean isOutdated();

  /**
   * A value that is never outdated, for values known to be current.
   */
  @NotNull
  static <T> LoadedValue<T> of(@NotNull AttributeValue<T> value) {
    return new LoadedValue<T>() {
      @NotNull
      public AttributeValue<T> getValue() {
        return value;
      }

      public boolean isOutdated() {
        return false;
      }

      @Override
      public String toString() {
        // Prints only the value.
        return String.valueOf(value);
      }
    };
  }
}
