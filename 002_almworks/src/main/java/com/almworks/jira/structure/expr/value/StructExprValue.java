/*
 * Wraps a string-keyed map as an immutable struct value. Its size is checked against
 * ExprConstraints.ARRAY_SIZE_LIMIT when it is built. Missing keys read as UNDEFINED, an empty
 * struct is falsy, and two structs are equal when their maps are equal.
 */
package com.almworks.jira.structure.expr.value;

import com.almworks.jira.structure.expr.ExprConstraints;
import com.almworks.jira.structure.expr.executor.ErrorValueException;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StructExprValue extends ExprValue {
  private final Map<String, ExprValue> myMap;

  public static StructExprValue wrap(@NotNull Map<String, ExprValue> map) {
    return new StructExprValue(map);
  }

  private StructExprValue(Map<String, ExprValue> map) {
    // If the map has more entries than the configured limit, construction throws
    // ErrorValueException carrying ARRAY_LIMIT_ERROR.
    if (map.size() > ExprConstraints.ARRAY_SIZE_LIMIT.get()) {
      throw new ErrorValueException(SpecialExprValue.ARRAY_LIMIT_ERROR);
    }
    // Collections.unmodifiableMap returns a read-only view, not a copy. A caller who keeps and
    // changes the map passed to wrap changes this struct too, and the size check is not repeated.
    myMap = Collections.unmodifiableMap(map);
  }

  public Map<String, ExprValue> getMap() {
    return myMap;
  }

  @NotNull
  public ExprValue getValue(@Nullable String key) {
    // A lookup never returns null: an absent key gives SpecialExprValue.UNDEFINED.
    return myMap.getOrDefault(key, SpecialExprValue.UNDEFINED);
  }

  @Override
  public boolean isFalsy() {
    return myMap.isEmpty();
  }


  @Override
  public <T> T accept(ExprValueVisitor<T> visitor) {
    return visitor.visitStruct(this);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    StructExprValue that = (StructExprValue) o;
    return myMap.equals(that.myMap);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myMap);
  }
}
