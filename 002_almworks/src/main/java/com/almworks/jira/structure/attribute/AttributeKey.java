/*
 * Map key that identifies an attribute by its spec and an optional dimension. Equality and hash
 * code use both parts, so the same spec with different dimensions, or with and without one, gives
 * distinct keys.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AttributeKey<T> {
  @NotNull
  private final AttributeSpec<T> mySpec;
  @Nullable
  private final AttributeDimension myDimension;

  public AttributeKey(@NotNull AttributeSpec<T> spec, @Nullable AttributeDimension dimension) {
    // The spec is checked eagerly so a null spec fails here rather than later in equals or
    // toString.
    if (spec == null) {
      throw new NullPointerException();
    }
    mySpec = spec;
    myDimension = dimension;
  }

  @NotNull
  public AttributeSpec<T> getSpec() {
    return mySpec;
  }

  @Nullable
  public AttributeDimension getDimension() {
    return myDimension;
  }

  /**
   * A key with no dimension never depends on a user; otherwise the user keys are compared with
   * Objects.equals, so null matches a null dimension user key.
   */
  public boolean isDependentOnUser(@NotNull String userKey) {
    if (myDimension == null) return false;
    return Objects.equals(userKey, myDimension.getUserKey());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AttributeKey<?> that = (AttributeKey<?>) o;
    return Objects.equals(mySpec, that.mySpec) && Objects.equals(myDimension, that.myDimension);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mySpec, myDimension);
  }

  @Override
  public String toString() {
    // Keys without a dimension print as the spec alone, others as spec|dimension.
    return myDimension == null ? mySpec.toString() : mySpec + "|" + myDimension;
  }
}
