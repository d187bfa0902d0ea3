/*
 * Holds a list of field options with a total count and an optional label; the static factories
 * wrap a list in an anonymous implementation.
 */
package com.almworks.jira.structure.extension.field;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FieldOptions {
  /**
   * Shared zero-length array, usable as a constant empty result.
   */
  FieldOptions[] EMPTY = new FieldOptions[0];

  @NotNull
  List<FieldOption> getValues();
  /**
   * Can exceed getValues().size() when a factory is given a larger total, e.g. 50 in total with 10
   * options listed.
   */
  int getTotalCount();
  @Nullable
  default String getLabel() {
    return null;
  }

  static FieldOptions values(int total, @NotNull List<FieldOption> options) { return values(total, options, null); }
  /**
   * These overloads default the total to the list size and the label to null.
   */
  static FieldOptions values(@NotNull List<FieldOption> options) { return values(options.size(), options); }
  static FieldOptions values(@NotNull List<FieldOption> options, String label) { return values(options.size(), options, label); }

  static FieldOptions values(int total, @NotNull List<FieldOption> options, String label) {
    // Returns the given list itself without copying it, so later changes to that list show
    // through.
    return new FieldOptions() {
      @Override
      public int getTotalCount() { return total; }

      @Override
      @NotNull
      public List<FieldOption> getValues() { return options; }

      @Nullable @Override
      public String getLabel() { return label; }
    };
  }

}
