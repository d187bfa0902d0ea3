package com.almworks.jira.structure.expr.value;

import com.almworks.jira.structure.expr.ExprConstraints;
import com.almworks.jira.structure.expr.executor.ErrorValueException;

import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * Immutable view over a list of values, capped at the array size limit.
 */
public class ArrayExprValue extends ExprValue {
  private final List<ExprValue> myList;

  public static ArrayExprValue wrap(@NotNull List<? extends ExprValue> list) {
    return new ArrayExprValue(list);
  }

  private ArrayExprValue(List<? extends ExprValue> list) {
    // No array over the limit is built; the limit error is thrown as an exception that carries the
    // error value.
    if (list.size() > ExprConstraints.ARRAY_SIZE_LIMIT.get()) {
      throw new ErrorValueException(SpecialExprValue.ARRAY_LIMIT_ERROR);
    }
    // The view blocks writes through this object, but the caller's list is not copied.
    myList = Collections.unmodifiableList(list);
  }

  @NotNull
  @Override
  public List<ExprValue> toArrayValue() {
    return myList;
  }

  @Override
  public Stream<ExprValue> recursiveFlattenAndCompact() {
    // Each element flattens itself, so nested arrays are opened at every depth.
    return myList.stream().flatMap(ExprValue::recursiveFlattenAndCompact);
  }

  /**
   * Only an empty array is falsy.
   */
  @Override
  public boolean isFalsy() {
    // Only an empty array is falsy; an array holding only falsy values is truthy.
    return myList.isEmpty();
  }

  @Override
  public <T> T accept(ExprValueVisitor<T> visitor) {
    return visitor.visitArray(this);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // Arrays are equal when their elements are equal in order; because of the class check, a
    // one-element array never equals its element.
    return myList.equals(((ArrayExprValue) o).myList);
  }

  @Override
  public int hashCode() {
    return myList.hashCode();
  }
}
