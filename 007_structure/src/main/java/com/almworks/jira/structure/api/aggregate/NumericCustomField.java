package com.almworks.jira.structure.api.aggregate;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.google.common.base.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The value of a numeric custom field of an issue as a double; null for anything that is not an issue with a number
 * in the field. Equal for the same field, so aggregates built on it compare equal.
 */
public final class NumericCustomField implements Function<Object, Double> {
  @NotNull
  private final CustomField myField;

  public NumericCustomField(@NotNull CustomField field) {
    myField = field;
  }

  @Override
  public Double apply(@Nullable Object input) {
    // Anything other than an Issue, null included, gives null.
    if (!(input instanceof Issue)) return null;
    Object value = myField.getValue((Issue) input);
    // Any Number is widened to double, so a long above 2^53 loses precision; a non-number value
    // gives null.
    return value instanceof Number ? ((Number) value).doubleValue() : null;
  }

  @Override
  public boolean equals(Object o) {
    // Equal by field id only, so instances made separately for the same field are the same map
    // key.
    return o instanceof NumericCustomField && myField.getId().equals(((NumericCustomField) o).myField.getId());
  }

  @Override
  public int hashCode() {
    // Hashes the same id that equals compares, keeping the two consistent.
    return myField.getId().hashCode();
  }

  @Override
  public String toString() {
    return myField.getId();
  }
}
