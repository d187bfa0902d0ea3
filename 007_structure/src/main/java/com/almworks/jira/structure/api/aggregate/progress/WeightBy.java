package com.almworks.jira.structure.api.aggregate.progress;

import org.jetbrains.annotations.NotNull;

/**
 * How the progress of children is weighted when a parent's progress is calculated: all equal, by time (spent plus
 * remaining), or by the value of a numeric field.
 */
public abstract class WeightBy {
  /**
   * allEqual and time are single instances compared by identity; only Field defines equals, so any
   * number of field(...) weights may exist.
   */
  public static final WeightBy allEqual = new WeightBy() {
    @Override
    public String toString() {
      return "allEqual";
    }
  };

  public static final WeightBy time = new WeightBy() {
    @Override
    public String toString() {
      return "time";
    }
  };

  /**
   * The private constructor keeps the kinds to these three: the two constants and Field.
   */
  private WeightBy() {
  }

  @NotNull
  public static WeightBy field(@NotNull String fieldId) {
    return new Field(fieldId);
  }

  public static final class Field extends WeightBy {
    @NotNull
    private final String myFieldId;

    private Field(@NotNull String fieldId) {
      myFieldId = fieldId;
    }

    @NotNull
    public String getFieldId() {
      return myFieldId;
    }

    @Override
    public boolean equals(Object o) {
      // Two field weights are equal when they name the same field, so they can serve as map keys.
      return o instanceof Field && myFieldId.equals(((Field) o).myFieldId);
    }

    @Override
    public int hashCode() {
      return myFieldId.hashCode();
    }

    @Override
    public String toString() {
      return "field(" + myFieldId + ")";
    }
  }
}
